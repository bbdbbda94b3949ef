/*
 * Prepares and starts an emulator game from a single launcher screen. onCreate reads game settings
 * from an asset XML into a Component, copies the ROM and emulator APK from assets into a
 * GameStorageDir folder on external storage, and checks that both copies exist. If the emulator
 * package is not installed, it registers a PACKAGE_ADDED receiver and offers the copied APK for
 * install. Once the package is present, GotoGameActivity starts the emulator activity with the ROM
 * as data. onResume later restarts, resumes or finishes depending on which processes are still in
 * the foreground. The shared comp field must be built first, because almost every later method
 * reads it.
 */
package com.fenbevia.rompackage;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MainActivity extends Activity {
	
	/**
	 * Listeners and the inner dialog code use this field for the activity context, because inside
	 * an anonymous class `this` names the listener instead.
	 */
	private Context context = this;
	private String TAG = "RomLauncher";
	private int pid_emulator = 0;
	private Component comp = null;
	private boolean IsEmulatorInstalled = false;
	private InstalledBroadcastReceiver mInstalledBroadcastReceiver = null;
	/**
	 * Fixed arguments for StartIntent: ResumeGame (false) brings back the running game, and
	 * CreateGame (true) starts it fresh with the ROM attached.
	 */
	private boolean ResumeGame = false;
	private boolean CreateGame = true;
	/**
	 * Static, so the count lives as long as the process and not just this activity instance;
	 * onResume ignores the first resume, which onCreate already handles.
	 */
	private static int ResumeCount = 0;
	private int pid_Emulator = 0;
	
	/**
	 * Holds the settings read from the XML, plus the absolute device paths built from them;
	 * onCreate, StartIntent, onResume and the receiver all read this one instance.
	 */
	class Component{
		private String gameName = null;
		private String emulator = null;
		private String romFilePath = null;
		private String emulator_device = null;
		private String romFilePath_device = null;
		private String packageName_Inject = null;
		private String packageName_Emulator = null;
		private String lanucherActivity_Inject = null;
		private String lanucherActivity_Emulator = null;
		
		
		public String GetRomFilePath() {
			return romFilePath;
		}
		public String GetPackageName() {
			return packageName_Emulator;
		}
		public String GetGameActivity() {
			return lanucherActivity_Emulator;
		}
		/**
		 * Each field is filled from the text of the first element with the matching tag under the
		 * root; the XML asset name is given by the caller.
		 */
		public Component( String xmlConfig ) {
			Log.i(TAG, "2-1、Component()");
			try {
				//load data from isolate xml file
				InputStream in = context.getAssets().open(xmlConfig);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = factory.newDocumentBuilder();
				Document doc = db.parse(in);
				in.close();
				Element root = doc.getDocumentElement();
				//init xml info
				gameName = root.getElementsByTagName("gameName").item(0).getTextContent();
				emulator = root.getElementsByTagName("emulator").item(0).getTextContent();
				romFilePath = root.getElementsByTagName("romFilePath").item(0).getTextContent();
				// Not read from the XML: this is the launcher's own package, which onResume later
				// looks up as a process name.
				packageName_Inject = getPackageName();
				packageName_Emulator = root.getElementsByTagName("packageName_Emulator").item(0).getTextContent();
				lanucherActivity_Inject= root.getElementsByTagName("lanucherActivity_Inject").item(0).getTextContent();
				lanucherActivity_Emulator = root.getElementsByTagName("lanucherActivity_Emulator").item(0).getTextContent();
				//init rom file info
				String GameStorageDir = Environment.getExternalStorageDirectory() + "/GameStorageDir";
				CreateGameStorageDirtory(GameStorageDir);
				emulator_device =  GameStorageDir+"/"+emulator;
				romFilePath_device = GameStorageDir +"/"+romFilePath;
				//debug output
				String strMsg = "2-1-1、gameName:"+gameName+
								"认准小星游戏就是好玩\n\r2-1-2、emulator:"+emulator+
								"认准小星游戏就是好玩\n\r2-1-3、romFilePath:"+romFilePath+
								"认准小星游戏就是好玩\n\r2-1-4、packageName_Inject:"+packageName_Inject+
								"认准小星游戏就是好玩\n\r2-1-5、packageName_Emulator:"+packageName_Emulator+
								"认准小星游戏就是好玩\n\r2-1-6、lanucherActivity_Inject:"+lanucherActivity_Inject+
								"认准小星游戏就是好玩\n\r2-1-7、lanucherActivity_Emulator:"+lanucherActivity_Emulator+
								"认准小星游戏就是好玩\n\r2-1-8、emulator_device:"+emulator_device+
								"认准小星游戏就是好玩\n\r2-1-9、romFilePath_device:"+romFilePath_device;
				Log.i("romlauncher", strMsg);
			} catch ( Exception e  ) {
				// A parse or asset error shows the exit dialog instead of crashing, and the
				// constructor still returns an object.
				AlertDialogExit("Component()", e);
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-less window has to be requested here, before any content view is set, or the
        // window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        //initialization components
        try{
        	Log.i(TAG,"1、a初始化组件类 ");
        	comp = new Component("component_rom.xml");
        	//copy rom file and emulator from assets to sdcard
        	Log.i(TAG,"2、执行拷贝操作");
        	// Calling run() instead of start() runs each copy on the current thread, one after the
        	// other, so both files are fully written before the existence check below.
        	Thread copyRomFile = GetCopyThread(comp.romFilePath, comp.romFilePath_device);
    		Thread copyEmulator = GetCopyThread(comp.emulator, comp.emulator_device);
    		copyRomFile.run();
    		copyEmulator.run();
    		copyRomFile.join();
    		copyEmulator.join();
    		Log.i(TAG, "3、检查所需要的文件是否都拷贝成功");
        	// CopyFile2SDcard deletes a partial file when it fails, so a failed copy shows up here
        	// as a missing file.
        	boolean IsExistsEmulator = CheckFileIsExistInDevice(comp.emulator_device);
        	boolean IsExistsFile = CheckFileIsExistInDevice(comp.romFilePath_device);
        	
        	if(IsExistsEmulator && IsExistsFile){
        		Log.i(TAG, "3-1、拷贝成功!");
        		Log.i(TAG, "4、是否安装过此款小星模拟器");
        		// The decision rests only on whether PackageManager knows the emulator package
        		// name from the XML.
        		IsEmulatorInstalled = CheckIsInstall(comp.GetPackageName());
        		if(!IsEmulatorInstalled){
        			Log.i(TAG, "4-1、此款小星模拟器未安装!");
        			//register broadcaster receiver for install listening
        			Log.i(TAG, "5-1、动态注册安装完成后的广播");
        			if(!RegisterBroadcastReceiver()){
        				Log.i(TAG, "5-2、注册Installed Broadcast Receiver失败!");
        			}
        			else{
        				Log.i(TAG, "5-2、注册Installed Broadcast Receiver成功!");
        			}
        			//show install dialog
        			AlertDialogInstall(comp.emulator_device);
        		}
        		else{
        			Log.i(TAG, "4-1、此款小星模拟器已安装!");
        			//启动模拟器游戏
        			GotoGameActivity();
        		}
        	}
        	else{
        		Log.i(TAG, "3-1、拷贝失败!");
        		AlertDialogExit("文件准备出错", "SD卡上未发现数据文件,拷贝出错!");
        	}
        }catch(Exception e){
        	AlertDialogExit("onCreate()",e);
			e.printStackTrace();
        }
    }
	
/**
 * Wraps one copy in a Runnable; the source is an asset name and the destination is an absolute
 * file path.
 */
private Thread GetCopyThread(final String srcFileName,final String dstFileName){
		
		return new Thread( new Runnable() { 
			public void run() { 
				CopyFile2SDcard(srcFileName, dstFileName);
			} 
		});
	}
	/**
	 * Streams the asset into the destination file, creating or truncating it; the destination
	 * folder must already exist, which the Component constructor ensures.
	 */
	private void CopyFile2SDcard( String srcFileName,String dstFileName ) {
		try {
			//Create the destination file in sdcard
			OutputStream myOutput = new FileOutputStream(dstFileName);
			//Open the source file in assets
			InputStream myInput  = getAssets().open(srcFileName);
			//transfer bytes from in to out
			byte[] buffer = new byte[1024];
			int length = myInput.read(buffer);
			// read returns -1 at the end of the stream, and the loop also stops on 0, so an empty
			// asset produces an empty file.
			while (length > 0)
			{ 
			     myOutput.write(buffer, 0, length); 
			     length = myInput.read(buffer);
			}
			myOutput.flush();
	        myInput.close();
	        myOutput.close();
		} catch (Exception e) {
			AlertDialogExit("CopyFile2SDcard()", e);
			e.printStackTrace();
			// Removing the partial output keeps a truncated ROM or APK from passing the later
			// existence check.
			new File(dstFileName).delete();
		} 
	}
	
	/**
	 * Answers whether the path exists on the device; a null name shows the exit dialog and answers
	 * false.
	 */
	private boolean CheckFileIsExistInDevice(String strFilename){
		boolean result = false;
		if (strFilename!=null && strFilename!="") {
			File file = new File(strFilename);
			result = file.exists();
		}else{
			AlertDialogExit("CheckFileIsExistInDevice()","没有找到文件{"+strFilename+"},请尝试再次运行小星游戏");
		}
		return result;
	}
	/**
	 * Launches a fresh game when the emulator process is not found in the foreground; otherwise
	 * asks the user to quit or to kill the emulator package and launch again.
	 */
	private void GotoGameActivity(){
		Log.i(TAG, "[?]是否已经开启了一个Emulator Game "+" ResumeCount="+ResumeCount);
		boolean IsEmulatorRun = CheckProcess_IsExists("com.fastemulator.gba:emulator"); 
		if(!IsEmulatorRun){
			//启动游戏窗口
			Log.i(TAG, "NO.跳转到游戏界面");
			StartIntent(this.CreateGame);
		}else{
			Log.i(TAG, "Y.需要清理");
			//弹出清理已运行游戏的窗口
			final int RuningPid = pid_Emulator;
			AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("请关闭已经打开的小星模拟器游戏后再次打开！\"退出:\"取消该游戏的运行.\"清理：\"关闭已经运行的游戏,并再次运行本游戏.请提前保存好已经运行的游戏的进度")
					.setNeutralButton("退出", new DialogInterface.OnClickListener() {//退出按扭事件
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("清理", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.i(TAG,RuningPid+" has been killed.");
							((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(comp.GetPackageName());
							StartIntent(CreateGame);
							Log.i(TAG, "7-2、清理完毕,跳转到游戏界面");
						}
					}).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
		
	}
	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which is mapped to
	 * false.
	 */
	private boolean CheckIsInstall(String packageName) {
		PackageManager pm = this.getPackageManager();
		boolean result = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}
	/**
	 * Returns true whenever registerReceiver does not throw; an exception goes up to onCreate's
	 * catch and its exit dialog.
	 */
	private boolean RegisterBroadcastReceiver(){
		boolean result = false;
        //注册安装监听器,便于在模拟器安装完成后自动启动游戏
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED) ;
        filter.addDataScheme("package");
        mInstalledBroadcastReceiver = new InstalledBroadcastReceiver();
        //registerReceiver answers null when no sticky broadcast matches; the receiver is registered either way
        registerReceiver(mInstalledBroadcastReceiver, filter);
        result = true;
		return result;
	}
	/**
	 * Skips the call when nothing was registered (emulator already installed), so onDestroy can
	 * always call it; any exception becomes false.
	 */
	private boolean UnRegisterBroadcastReceiver(){
		boolean result = false;
		try{
			if(mInstalledBroadcastReceiver != null){
				unregisterReceiver(mInstalledBroadcastReceiver);
			}
			result = true;
		}catch(Exception e){
			result = false;
		}
		return result;
	}
	
	/**
	 * Runs on every PACKAGE_ADDED broadcast while registered, but acts only for the emulator
	 * package named in comp.
	 */
	private class InstalledBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			PackageManager pm = context.getPackageManager();
			// With the package scheme, the data URI is package:<name>, so the scheme-specific part
			// is the installed package name.
			String pkgName = intent.getData().getSchemeSpecificPart();
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && comp.GetPackageName().equals(pkgName)){//install
				Toast.makeText(context, "小星模拟器安装成功", Toast.LENGTH_SHORT).show();
				Log.i(TAG,"6、安装完成小星游戏, action="+intent.getAction());
				GotoGameActivity();
			}
		}
		
	}
	/**
	 * CreateGame 
	 * 	true -> 开启新的游戏界面
	 *  false ->恢复现有的游戏界面
	 * @param CreateGame
	 */
	private void StartIntent(boolean CreateGame){
		// Any failure, such as a missing activity, is logged and turned into the exit dialog.
		try{
	    	//启动附带数据的游戏Intent
	        Intent myintent = new Intent();
	        // An explicit component, so only the emulator's game activity from the XML can receive
	        // the intent.
	        myintent.setComponent(new ComponentName(comp.GetPackageName(), comp.GetGameActivity()));
	        if(CreateGame){
	        	Log.i(TAG, "开启新的游戏界面");
		        myintent.setAction("android.intent.action.View");
		        // NEW_TASK puts the emulator in its own task; the resume branch omits it.
		        myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//添加此属性，程序即进入新的任务栈而运行，而不是依附于启动它的程序
		        myintent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		        // Rebuilds the same path as romFilePath_device and passes it as a file URI.
		        myintent.setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/GameStorageDir/"+comp.GetRomFilePath())));
	        }
	        else{
	        	Log.i(TAG, "恢复现有的游戏界面");
	        	// The resume branch sends no data, so the target activity gets no ROM from this
	        	// intent.
	        	myintent.setAction("android.intent.action.View");
		        myintent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
	        }      
	        startActivity(myintent);
        }catch( Exception e ){
        	Log.i(TAG, e.getMessage());
        	AlertDialogExit("StartIntent()",e);
        }
	}
    @Override
	protected void onDestroy() {
	  // Unregistering before super.onDestroy releases the install receiver together with this
	  // activity.
	  UnRegisterBroadcastReceiver();
	  super.onDestroy();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "你已经已退出小星启动器后台");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Example: after the game is launched and the user comes back, the count is 2, so the
		// checks below apply.
		ResumeCount++;
		boolean IsEmulatorExist = CheckProcess_IsExists("com.fastemulator.gba:emulator"); 
		boolean IsInjectExist = CheckProcess_IsExists(comp.packageName_Inject);
		Log.i(TAG, "CheckProcess_IsExists -> "+"com.fastemulator.gba:emulator");
		Log.i(TAG, "CheckProcess_IsExists -> "+comp.packageName_Inject);
		Log.i(TAG, "ResumeCount="+ResumeCount+",IsInjectExist="+IsInjectExist+",IsEmulatorExist="+IsEmulatorExist);
		//模拟器存活
		if(ResumeCount>1 && IsInjectExist && IsEmulatorExist){
			StartIntent(ResumeGame);
		}
		//模拟器被关闭后，重新开启游戏界面
		if(ResumeCount>1 && IsInjectExist && !IsEmulatorExist){
			StartIntent(CreateGame);
		}
		//退出程序
		if((ResumeCount>1) && !IsInjectExist && !IsEmulatorExist){
			finish();
		}
	}
    
	private void CleanRecentlyTasks(){
		Log.i(TAG, "模拟器、启动器都已结束,清理最近任务.");
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(5, 0);
		for(ActivityManager.RecentTaskInfo info : list){
			ComponentName cn = info.baseIntent.getComponent();
			if(cn != null){
				String pkgName = cn.getPackageName();
				if(pkgName == "com.fastemulator.gba" || pkgName == comp.packageName_Inject)
				list.remove(info);	
			}
		}
	}
	/**
	 * Looks for a running process whose name equals the argument exactly; a match in the
	 * background gives false, and a foreground or perceptible match gives true.
	 */
	private boolean CheckProcess_IsExists( String packageName ) {
		boolean IsExists = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> mRunningProcess = am.getRunningAppProcesses();
		// If several processes match, the last one decides, and any other importance level leaves
		// the previous value unchanged.
		for (ActivityManager.RunningAppProcessInfo amProcess : mRunningProcess) {
			//filter the process what the packagename like "com.tencent.mm"
			if(amProcess.processName.equals(packageName)){
				if(packageName == "com.fastemulator.gba:emulator")
					pid_Emulator = amProcess.pid;
				//1、后台运行
				if(amProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND){
					Log.i(TAG,amProcess.processName+" --> [IMPORTANCE_BACKGROUND]"+amProcess.importance);
					IsExists = false;
				}
				//2、前台或可感知运行
				if(amProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND||amProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26){
					Log.i(TAG,amProcess.processName+" --> [IMPORTANCE_FOREGROUND]"+amProcess.importance);
					IsExists = true;
				}
			}
		}
		return IsExists;
	}
	/**
	 * mkdirs also creates missing parent folders; its result is not checked, so a failure shows up
	 * later as a failed copy.
	 */
	private void CreateGameStorageDirtory(String dirName){
		 File dir = new File(dirName);
		 if(!dir.exists()){
			 dir.mkdirs();
		 }
	}
	/**
	 * The dialog cannot be dismissed by touching outside it, so OK, which opens the installer, is
	 * the way forward.
	 */
	private void AlertDialogInstall(String ApkFilePath){
		//弹出下载模拟器窗口
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("小星游戏觉得好玩吗？")
				.setMessage("🤨游戏需要内置小星模拟器支持🤨\n\r🤗本人QQ12345678🤗\n                 ✔️认准小星游戏✔️\n      🙈感谢你的支持和下载🙈\n   🍭也希望大家以后能多多支持下载小星游戏带给你们的童年和欢乐🍭\n             😕点击OK下载小星模拟器😕\n    😬如果安装不了模拟器请加我QQ及时向我反映😬\n")//弹出对话确认模拟器的安装
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {//下载按扭事件
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW);//调用安装启动器
						// This MIME type makes ACTION_VIEW resolve to the system package installer
						// for the given file.
						it.setDataAndType(Uri.fromFile(new File(ApkFilePath)),"application/vnd.android.package-archive");
						startActivity(it);
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	/**
	 * Wraps the message in an Exception so both overloads share one dialog path.
	 */
	private void AlertDialogExit(String strTitle,String strMessage){
		Exception e = new Exception(strMessage);
		AlertDialogExit(strTitle, e);
	}
	/**
	 * Every path out of this dialog ends in finish(), either directly or through the feedback
	 * confirmation; a null exception leaves the detail text empty.
	 */
	private void AlertDialogExit(String strTitle,Exception e){
		String strErrMsg = "";
		if(e==null) {
			strErrMsg="";
		}
		else{
			strErrMsg = e.getMessage();
		}
		
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(strTitle)
				.setMessage("认准小星游戏就是好玩"+"\n\r"+strErrMsg)
				.setNegativeButton("退出", new DialogInterface.OnClickListener() {//退出按扭事件
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setPositiveButton("反馈", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//弹出反馈确认窗口
						AlertDialog alertDialog = new AlertDialog.Builder(context)
								.setMessage("谢谢您的反馈,我们会第一时间进行处理.")
								.setPositiveButton("退出", new DialogInterface.OnClickListener() {//退出按扭事件
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).create();
						alertDialog.show();
					}
				}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Shows the show.htm asset as a WebView filling the activity; errors go to the same exit
	 * dialog.
	 */
	private void UIView(){
		WebView view = new WebView(context);
        try {
        	InputStream in = getResources().getAssets().open("show.htm");
			//length of input stream
		    int lenght = in.available();
		    //Create an fill a buffer
		    byte[]  buffer = new byte[lenght];
		    in.read(buffer);
		    in.close();
		    // Decodes the bytes as UTF-8 before loadDataWithBaseURL, which takes a String; the
		    // null base URL means relative links have no origin.
		    String result = EncodingUtils.getString(buffer, "UTF-8");
			view.loadDataWithBaseURL(null, result, "text/html", "utf-8",null);
			setContentView(view);
		} catch (Exception e) {
			AlertDialogExit("onCreate()",e);
			e.printStackTrace();
		}
	}
}
