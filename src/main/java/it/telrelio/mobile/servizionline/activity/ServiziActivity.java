/*
 * Hosts the app's single WebView. onCreate builds the start URL from a resource plus the device
 * id. When online, it configures the WebView through createWebView, which hands off to loadPage;
 * when offline, it shows a local error page or hands over to RetryConnection, as errorPageType
 * selects. loadPage is the usual path for page loads: it rechecks the network and falls back to
 * the same two error paths. A picked upload file goes from onActivityResult (code 1000) through a
 * confirmation dialog to UploadConfirmListener, which starts the upload with this activity as its
 * ResultCallback; onResult turns the returned code into a message. The static reloadOnResume flag
 * lets RetryClickListener force a reload of the start page.
 */
package it.telrelio.mobile.servizionline.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v7.a.q;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import it.telrelio.mobile.servizionline.ServiziActivity.R;
import it.veldedex.core.common.listener.ResultCallback;
import it.app.library.core.network.ConnectionUtility;
import it.veldedex.core.common.util.DeviceIds;
import it.veldedex.core.common.util.FileManager;
import it.veldedex.core.common.util.RandomToken;

public class ServiziActivity extends q implements ResultCallback {
	
	public static boolean backButtonCheck = false;
	
	/**
	 * Kept so that a second back press inside the time window can cancel the hint toast before the
	 * screen exits.
	 */
	private Toast backToast;
	
	private String packageName=null;
	

	/**
	 * Read from resources in onCreate and used only as the suffix of the extra key passed to
	 * RetryConnection.
	 */
	private String retryErrorMessage=null;
	
	/**
	 * Selects the offline behaviour: 0 loads the local error page and 1 starts RetryConnection.
	 * Any other value matches neither switch case, so nothing is shown.
	 */
	int errorPageType=0;
	
	/** Time of the last back button press */
	private long lastBackPressTime = 0;
	
	/** Boolean check for clearing cache on each loading of the page */
	boolean clearCacheOnLoad =false;
	
	/** Boolean to check if the application activity must manage the device_id get param */
	boolean useDeviceId =false;
	
	/** Boolean to check if the application activity must resume or load the initial url */
	public static boolean reloadOnResume = false;

	/** Boolean to check if the application activity must terminate or resume the current webview url*/
	private boolean terminateIfNotResumed=false;
	
	/**  Url reloaded in the webview after an upload result */
	String pendingUrl="";
	
	/** The main application webview */
	WebView webView =null;
	
	/** The main application activity context */
	Context context =null;
	
	String pendingFileName=null;

	/** A generic filename to temporary save the downloaded pdf */
	String pdfFileName=null;
	
	/** A boolean to check if the prepared deleting of downloaded pdf on the client */
	boolean deletePdfPending = false;


	private boolean spidFlowStarted = false;
	
	/** Application toolbar view */
	Toolbar toolbar=null;
	
	String titleText;
	
	private String resultUrl;

	
	
	/** A temporary name for the ics manage calendar file */
	String tempIcsFileName= "file_tmp_ics.ics";
	
	/** The application generic progressDialog view */
	ProgressDialog progressDialog =  null;
	
	
	String attachmentPath=null;
	
	/** Path of the downloaded pdf file */
	String pdfFilePath=null;
	
	String pendingAttachmentPath =null;
	
	/**
	 * Upload target and form field name. UploadConfirmListener passes both to the upload task and
	 * then sets them to null, so each value serves a single upload.
	 */
	String uploadUrl=null;
	String uploadFormField=null;

	/** Url of the page the webview last started loading */
	String urlToCheckState=null;

	/** Extra value handed on to the pdf download task */
	Object downloadExtra=null;

	/** Path of the downloaded ics file */
	String appoTmpFileIcsToView=null;

	/** The application network checker object */
	private ConnectionUtility networkChecker=null;

	
	/** A global variable for app base url */
	private String appUrl=null;
	
	/** A global variable for application error page */
	private final String errorPageUrl= "file:///android_asset/site/error_page.html";
	
	
	/**
	 * activity startup method
	**/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		

		// Window features must be requested before any content is set, so this call precedes
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		Log.v("ServiziActivity", "onCreate start");
		setContentView(R.layout.servizi_acitivity_spid);
		
		
		toolbar = findViewById(R.id.my_toolbar);
		this.a(toolbar);
		
		f().a(true);
		f().b(true);
		
		/** Forzo a true */
		useDeviceId=true;
		
		// Activity context
		context= this;

		// appUrl is the configured start page. onResume and the menu item reload this same value,
		// device id included.
		appUrl= this.getResources().getString(R.string.appURL);
		this.packageName = getPackageName();
		
		retryErrorMessage= getString(R.string.ERR_MSG_TO_RETRY_ACTIVITY);
		// The resource must hold an integer; a non-numeric value makes parseInt throw, and
		// onCreate fails.
		errorPageType= Integer.parseInt(getString(R.string.typeErrorPage));




		/** set base url with device id**/
		if (useDeviceId==true){
			// The Android id is appended as a new query parameter, so the configured URL must not
			// already carry one: a base "home" becomes "home?DEVICE_ID=" followed by the id.
			String deviceId =DeviceIds.getAndroidId(context);
			
			appUrl=appUrl+"?DEVICE_ID="+deviceId;
			
		}


		Log.v("ServiziActivity", "APP_URL from file config: " + appUrl);
		
		// Action on network checker start
		networkChecker = ConnectionUtility.getInstance();
		
		// The network is checked once here; later loads check it again inside loadPage.
		if (networkChecker.isInternetOn(this)){
			Log.v("ServiziActivity", "NETWORK AVALAIBLE");
			initNetworkCheck();
			createWebView(appUrl);
		} else { // NO NETWORK
			
			Log.v("ServiziActivity", "NETWORK NOT AVALAIBLE");
			
			// This is the same choice loadPage makes when offline; see errorPageType.
			switch(errorPageType){
			case 0:	// Text error message:
				showErrorPage();
				break;
			case 1: // Retry activity:
				startRetryActivity();
				break;
			}
			
		} // End NO NETWORK
		Log.v("ServiziActivity", "onCreate end");
		
	} // End method startup
	
	
	/**
	 * Method init network check
	**/
	private void initNetworkCheck() {	}
	
	/**
	 * Method to call to show the error page when no network is found
	**/

	final void showErrorPage(){
		
		// The toolbar is hidden for both offline outcomes.
		if (toolbar!=null){
			toolbar.setVisibility(View.GONE);
		}
		
		// If no WebView exists yet, createWebView configures one and then loads the error page
		// through loadPage.
		if (webView==null){
			createWebView(errorPageUrl);
		}else{
			// The 1 only matters when the device is offline and the URL is a different one. For
			// errorPageUrl, loadPage skips the network check, so this call never reaches
			// startRetryActivity.
			loadPage(errorPageUrl, 1);
		}	
	}

	/**
	 * Method to call when deploying the retry activity after no network check found
	**/
	final void startRetryActivity(){
		
		if (toolbar!=null){
			toolbar.setVisibility(View.GONE);
		}
		
		Intent intent = new Intent(this, RetryConnection.class);
		// The extra key is the package name, a dot, and retryErrorMessage; a reader of the
		// page-not-available text needs the same key.
		intent.putExtra(packageName+"."+retryErrorMessage, getString(R.string.PAGE_NOT_AVALAIBLE));		
		startActivity(intent);
		// Finishing removes this screen from the back stack, so RetryClickListener later starts a
		// fresh instance instead of returning here.
		finish();
		Log.v("ServiziActivity", "startActivity called");
	}
	
	/**
	 * The errorPageType parameter shadows the field. Callers pass the field, except showErrorPage,
	 * which passes 1.
	 */
	private void loadPage(String urlLoad, int errorPageType){
		if (networkChecker==null){
			networkChecker=ConnectionUtility.getInstance();
		}else{
			
			// The local error page loads even offline, so showing it cannot lead back into
			// showErrorPage.
			if (networkChecker.isInternetOn(this) || urlLoad.equals(errorPageUrl)){
				
				if (webView!=null){
					Log.d("ServiziActivity", "loadWebView - webView!=null carico l'url...");
					webView.loadUrl(urlLoad);
					if (!webView.isShown()){
						webView.setVisibility(View.VISIBLE);
					}
				}else{
					Log.d("ServiziActivity", "loadWebView - ATTENZIONE: webView==null chiamo createWebView()");
					createWebView(appUrl);
				}
			}else{
				
				switch(errorPageType){
				// Text error message:
				case 0:
					showErrorPage();
					break;
					// Retry activity:
				case 1: 
					startRetryActivity();
					break;
				}				
			}
		}		
	}
	
	
    /**
     * Method to create the WebView
    **/
    @SuppressLint("NewApi")
	private void createWebView(String urlLoad) {

    	// The WebView comes from the layout and is configured only on the first call. Later calls
    	// keep its settings and just load the new URL.
    	if (webView==null){
    		Log.v("ServiziActivity", "createWebView -  webview==null: Creo la webview");
	        webView=findViewById(R.id.webview);	        

	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setDatabaseEnabled(true);
	        Log.d("ServiziActivity", "createWebView - getPackageName:"+getPackageName());
	        // Web databases are placed under the app's own data directory, which is built from the
	        // package name.
	        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases");
	 
	        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setBackgroundColor(Color.WHITE);
			
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
			
			webView.getSettings().setBuiltInZoomControls(true);
			
			// These setters exist from API 16 on. They stop scripts in file: pages, such as the
			// bundled error page, from reading other files or other origins.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
				
				Log.d("ServiziActivity", "createWebView - SETTING for BUILD_VERSION..........");
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
			}
	        webView.setWebViewClient(new ServiziWebViewClient(this));	        /**In questo modo evitiamo di aprire il browser esterno, e teniamo tutto il processo sulla webview applicativa*/
	        
	        /**  identifica e consente che il lancio dei controlli in javascript lanci un alert che attraverso il metodo onJsAlert delegato alla webChromeClient passa il controllo al
	         * dialogbuilder dell'android framework
	         */
	        
	        webView.setWebChromeClient(new AppWebChromeClient(this));
    	}else{
    		Log.d("ServiziActivity", "createWebView - ATTENZIONE: webView!=null non la creo");
    	}
    	
    	
		// Any cache clearing happens before the load on every call, including calls that reuse an
		// existing WebView.
		if (clearCacheOnLoad==true){
			webView.clearCache(true);
		}	    
		
		/** Carica la pagina*/
		loadPage(urlLoad, errorPageType);
    }
    
    /**
     * Dialog for show message after upload operation
     */
    private void showMessageDialog(String message){
    	
    	// Dismiss progressBar
    	if (progressDialog!=null){
    		
			// This dismisses the spinner that UploadConfirmListener shows during an upload.
			// Setting the field to null makes later calls skip this step.
			progressDialog.dismiss();
			progressDialog=null;
		}
    	
    	// Option The message Dialog    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setMessage(message);
    	builder.setCancelable(true);
    	// AlertCancelListener only cancels the dialog.
    	builder.setNeutralButton(android.R.string.ok, new AlertCancelListener(this));
    	AlertDialog alert = builder.create();
		alert.show();
    	
    }	
	
	public void setResultUrl(String resultUrl) {
		this.resultUrl = resultUrl;
	}

	/**
	 * Each code gets its own message: UP00 shows UPLOAD_RETURN_OK, UP01 to UP04 show the
	 * multipart, size, format and generic error texts, and any other string shows
	 * uploadReturnErrorCLient1. Every branch then reloads pendingUrl after showing the dialog, so
	 * the dialog stays above the reloaded page. A null result throws at the first contentEquals.
	 */
	@Override
	public void onResult(String uploadResult) {
		
		Log.v("ServiziActivity", "returnUploadInterface ------> result: " +uploadResult);
		
		/** Check the upload result*/
		if (uploadResult.contentEquals("UP00")){
			
			showMessageDialog(getResources().getString(R.string.UPLOAD_RETURN_OK));			
			webView.loadUrl(pendingUrl);
			

		}else if (uploadResult.contentEquals("UP01")){
			
			showMessageDialog(getResources().getString(R.string.UPLOAD_RETURN_ERR_MULTIPART));
			webView.loadUrl(pendingUrl);

		}else if (uploadResult.contentEquals("UP02")){


			showMessageDialog(getResources().getString(R.string.UPLOAD_RETURN_ERR_MAX_SIZE));			
			webView.loadUrl(pendingUrl);

			
		}else if (uploadResult.contentEquals("UP03")){

			showMessageDialog(getResources().getString(R.string.UPLOAD_RETURN_ERR_FORMAT));			
			webView.loadUrl(pendingUrl);


			
		}else if (uploadResult.contentEquals("UP04")){

			showMessageDialog(getResources().getString(R.string.UPLOAD_RETURN_ERR_GENERIC));			
			webView.loadUrl(pendingUrl);

			
		}else{

			showMessageDialog(getResources().getString(R.string.uploadReturnErrorCLient1));			
			webView.loadUrl(pendingUrl);

		}		
		
	}
	
	
	
	public String getResultUrl() {
		return resultUrl;
	}

	
	/**
	 * Returns a random token plus an extension taken from the content's MIME type. It returns null
	 * when the type is null or contains none of pdf, jpeg, jpg or png. The checks run in that
	 * order, so "image/jpeg" gives token + ".jpeg" and "application/pdf" gives token + ".pdf".
	 */
	private String creaNomeFileAllegatoRandom(Intent intent){
		
		Log.v("ServiziActivity","creaNomeFileAllegatoRandom START");

		 String fileName=null;
		 
		 String fileExtensions[]= {"pdf", "jpeg", "jpg","png"};
		 
		 RandomToken randomToken = new RandomToken();

			/** *********************************** */
			/** CERCO MIMETYPE di file **/
			/** *********************************** */
			ContentResolver cR = context.getContentResolver();
			// intent.getData() is non-null here, because onActivityResult stops early when the Uri
			// is missing.
			String type = cR.getType(intent.getData());

			if (type != null) {
				Log.v("ServiziActivity", "creaNomeFileAllegatoRandom --> mimeType!=null");
				if (type.toLowerCase().contains(fileExtensions[0]) || type.toLowerCase().contains(fileExtensions[1])
						|| type.toLowerCase().contains(fileExtensions[2])||type.toLowerCase().contains(fileExtensions[3])) {

					/**
					 * Il file viene rinominato come token casuale + estensione
					 */

					/*** ****************************** ***/
					/*** determinazione estensione file ***/
					/** ****************************** ***/
					String tokenNomeFile = randomToken.nextToken();
					
					if (type.toLowerCase().contains(fileExtensions[0])) {

						tokenNomeFile += "."+fileExtensions[0];
					
					} else if (type.toLowerCase().contains(fileExtensions[1])) {

						tokenNomeFile += "."+fileExtensions[1];
						
					} else if (type.toLowerCase().contains(fileExtensions[2])) {

						tokenNomeFile += "."+fileExtensions[2];

					}else{

						// This branch is reached only for png, since the outer test already
						// guaranteed that one of the four words appears.
						tokenNomeFile += "."+fileExtensions[3];
						
					}
					
					fileName= tokenNomeFile;
				}

			} else {
				Log.v("ServiziActivity", "creaNomeFileAllegatoRandom --> mimeType IS null");
			}
			Log.v("ServiziActivity", "creaNomeFileAllegatoRandom fileName: "+ fileName );
			Log.v("ServiziActivity","creaNomeFileAllegatoRandom END");
		
		return fileName;
			}
	
	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		
		Log.v("ServiziActivity", "onActivityResult - requestCode: " + requestCode);
		Log.v("ServiziActivity", "onActivityResult - resultCode: " +resultCode);
		
		
		// Code 1000 handles a file picked for upload; 1001 and 1002 handle the results logged as
		// the PDF and ICS actions.
		switch(requestCode){
		
		case 1000: {
			
			Log.v("ServiziActivity", "onActivityResult - switch - " +"Costanti.ACTION_RESULT_UPLOAD");
			// A pick that delivers no Intent or no Uri ends here, and no dialog is shown.
			if( data==null || data.getData()==null){
				Log.v("ServiziActivity", "onActivityResult - switch - " +"Costanti.ACTION_RESULT_UPLOAD: Intent e/o Uri null");
				break;
			}
			final Uri uri = data.getData();
			Log.v("ServiziActivity", "onActivityResult - uri.getEncodedPath(): " +uri.getEncodedPath());
			Log.v("ServiziActivity", "onActivityResult - uri.getPath(): " +uri.getPath());
			
			/**
			 * get the returned data
			 */
			String nomeFileScelto=null, filePath;
			int returnCursorIndexName, returnCursorIndexSize;
			
			
			// A null projection returns every column the provider offers; the provider's display
			// name is preferred over a random name.
			final Cursor returnCursor= this.getContentResolver().query(uri, null, null,null,null);
			if (returnCursor!=null){
				Log.v("ServiziActivity", "onActivityResult - returnCursor **** IS NOT NULL ***** ");
				Log.v("ServiziActivity", "onActivityResult - procedo con tentativo creazione nome file corretto");
				
				try {
							
					// getColumnIndex gives -1 for a missing column. That, or an empty cursor after
					// moveToFirst, makes getString fail, so the catch block uses a random name
					// instead.
					returnCursorIndexName = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					returnCursorIndexSize = returnCursor.getColumnIndex(OpenableColumns.SIZE);
					
					/**
					 * OPERATE ON THE CURSOR
					 **/
					
					returnCursor.moveToFirst();
			
					nomeFileScelto= returnCursor.getString(returnCursorIndexName);
					
					Log.v("ServiziActivity", "onActivityResult - nomeFileScelto: " +nomeFileScelto);
					Log.v("ServiziActivity", "onActivityResult - returnCursor.getColumnIndex(OpenableColumns.SIZE): " +returnCursor.getString(returnCursorIndexSize));
					
				} catch (Exception e1) {
					
					e1.printStackTrace();
					nomeFileScelto= creaNomeFileAllegatoRandom(data);
					
				}
				// The cursor is closed after the try, so both the success path and the fallback
				// path release it.
				returnCursor.close();
					
			}else {
				Log.v("ServiziActivity", "onActivityResult - returnCursor /*/*/*/*/*/ IS NULL /*/*/*/*/ ");
				Log.v("ServiziActivity", "onActivityResult - procedo con creazione file nome randomico");
				nomeFileScelto= creaNomeFileAllegatoRandom(data);
			}
			
			// For a content Uri this is only the Uri's path part, not necessarily a file on disk;
			// the original Intent is passed to the upload task as well.
			filePath = uri.getPath();
			
			
			/**
			 * FINAL DIALOG
			 **/
			AlertDialog.Builder builder = new AlertDialog.Builder(context);			
			
			// The prompt cannot be dismissed without a choice. The positive button starts the
			// upload with the Intent, the path and the chosen name, which is null if no name could
			// be derived.
			builder.setMessage(getResources().getString(R.string.msgInviaDocumento))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.Si), new UploadConfirmListener(this, data, filePath, nomeFileScelto))
			
			.setNegativeButton("No", new DialogCancelListener(this));
			
			AlertDialog alert = builder.create();
			alert.show();
			break;

			
		}
		
		case 1001:{

			Log.v("ServiziActivity", "onActivityResult - switch - " +"Costanti.Costanti.ACTION_RESULT_PDF");

			// The PDF at pdfFilePath is deleted once, when this result arrives, and the flag is
			// cleared so a later result does not delete it again. The log prints resultUrl and
			// pdfFileName, not the deleted path.
			if (deletePdfPending){
				Log.v("ServiziActivity", "deletFile from onActivityResult: "+getResultUrl()+"/"+pdfFileName);
				boolean rit = FileManager.deleteFile(pdfFilePath);
				Log.v("ServiziActivity", "onActivityResult - switch - "+"rit from delete filePdf: " +rit);
				deletePdfPending=false;
			}
			break;
		}

		case 1002:{

			// ICS results need no handling beyond this log.
			Log.v("ServiziActivity", "onActivityResult - switch - " +"Costanti.Costanti.ACTION_RESULT_ICS");
			break;
		}
			
		} // End switch
	} // End onActivityResult
	
	/**
	 * To manage the device back button behavior
	 */
	@Override
	public void onBackPressed() {
		
		// The screen exits only on a second press within 3000 ms. With the last press at 10000, a
		// press at 12000 exits (10000 is not below 9000), while a press at 14000 shows the hint
		// again and restarts the window. The initial 0 makes the first press always show the hint.
		if (lastBackPressTime < System.currentTimeMillis() - 3000) {
			
			backToast = Toast.makeText(this, getResources().getString(R.string.doubleBackExit), Toast.LENGTH_LONG);
			backToast.show();
			lastBackPressTime = System.currentTimeMillis();
			
		} else {
			
			// Cancelling the hint keeps it from staying on screen after the activity closes.
			if (backToast != null) {
				backToast.cancel();
			}
			super.onBackPressed();
		}	
	}
	
	
	@Override	
	protected void onResume(){
		
		Log.v("ServiziActivity", "onResume called");
		super.onResume();
		// This flag is checked before the reload flag, so finishing takes priority over any
		// pending reload.
		if (terminateIfNotResumed==true){

			Log.v("ServiziActivity", "onResume terminaAppSeNonAggionata is: " +terminateIfNotResumed+" chiusura applicazione.");
			finish();
		}else{
			// RetryClickListener sets this flag before starting this screen, where onCreate has
			// already requested appUrl; this branch loads it once more. The flag is cleared first,
			// so only one resume reloads.
			if(reloadOnResume==true){
				Log.v("ServiziActivity", "onResume ricaricaWebViewOnResume: " +reloadOnResume+ "ricarico quindi la pagina iniziale");
				reloadOnResume=false;
				loadPage(appUrl, errorPageType);
				
			}else{
				reloadOnResume=false;

				Log.v("ServiziActivity", "onResume ricaricaWebViewOnResume: " +reloadOnResume+ "continuo con la navigazione normale");

			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu items for use in the action bar
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_bar_option, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	   
	    switch(item.getItemId())
	    {	    
	    
	    	// Hides the toolbar and loads appUrl; createWebView reuses the existing WebView, so
	    	// only the page changes. Returning true marks the item as handled.
	    	case R.id.exit_spid_context:
	    	{

	        	toolbar.setVisibility(View.GONE);
	        	createWebView(appUrl);
	    		return true;
	    	}
	        
	    }
	    return super.onOptionsItemSelected(item);
	}
	
} // End ServiziActivity
