/*
 * Runs the first screen of the verification flow. onCreate deletes cached capture files, clears
 * the shared session fields in EKYC_Application and refills them from the launching intent's
 * extras. The caller code from the token's claims drives a provider-properties request; its
 * response is stored in EKYC_Application.providerResult, shown as numbered steps, and followed by
 * a SetToken request whose parsed result goes to App.setTokenResult before client info is sent.
 * The next button asks for camera, internet and audio permissions. Only when every one is granted
 * does openNextScreen start the first capture screen that the stored properties enable.
 */
package net.obrevan.ekyc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;

import net.obrevan.ekyc.ResponseUtils.InnerResultOfProvider;
import net.obrevan.ekyc.ResponseUtils.ResultClass;
import net.obrevan.ekyc.ResponseUtils.ResultOfProvider;
import net.obrevan.ekyc.ResponseUtils.ResultOfSetToken;

import app.ekyc.BitmapUtils;
import app.ekyc.IdRes;
import app.ekyc.LayoutRes;
import app.ekyc.StringRes;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class firstStarterActivity extends AppCompatActivity
{
    TextView stepsView;
    ProgressBar progressBar;
    Button firstButton;
    TextView titleView,loadingText,afterLoadingView,loadingLabel;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(LayoutRes.activity_first_starter);
       // Runs fullscreen with the support action bar hidden when one exists.
       this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
       ActionBar actionBar = getSupportActionBar();
       if (actionBar != null)
           actionBar.hide();
       stepsView = (TextView) findViewById(IdRes.listSteps);
       firstButton = findViewById(IdRes.firstButton);
       progressBar = findViewById(IdRes.progressBar);
       loadingText = findViewById(IdRes.loading);
       afterLoadingView = findViewById(IdRes.afterLoading);
       titleView = findViewById(IdRes.titleText);
       loadingLabel = findViewById(IdRes.loading);
       // File.delete returns false when the file is absent; the catch swallows anything else so
       // startup always continues.
       try {
           File videoFile = new File(getCacheDir(), "vid.mp4");
           videoFile.delete();
       } catch (Exception exception) {
       }

       try {
           File videoFile = new File(getCacheDir()  + "pic.mp4");
           videoFile.delete();
       } catch (Exception exception) {
       }



       // Clearing the static session fields first means values from an earlier launch do not reach
       // this one; readIntentExtras refills them from the current intent.
       EKYC_Application.baseUrl=null;
       EKYC_Application.authorization=null;
       EKYC_Application.configValue=null;
       EKYC_Application.token=null;

       readIntentExtras();
   }

    @Override
    protected void onResume() {
        super.onResume();
    }


    //    checking permissions
    public void requestPermissions() {



            // Request code 1 is the only code onRequestPermissionsResult acts on.
            ActivityCompat.requestPermissions(firstStarterActivity.this, new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.INTERNET,
                    android.Manifest.permission.RECORD_AUDIO

            }, 1);

    }

    /**
     * Stops with an error and sends no request when the token or server address extra is null or
     * empty; otherwise it ends by starting the provider-properties request.
     */
    private void readIntentExtras() {

       Intent intent=this.getIntent();

       if(EKYC_Application.token==null || EKYC_Application.token=="")
       {
           EKYC_Application.token=intent.getStringExtra("tokenValue");
           if (EKYC_Application.token == null || EKYC_Application.token.isEmpty()) {
               App.showResourceError(StringRes.tokenCantBeNull, this );
               return;
           }
       }

       // The signature may stay null here; setToken then sends an empty string in its place.
       String ConfigValue = intent.getStringExtra("tokenSignature");
       EKYC_Application.configValue=ConfigValue;
       if (EKYC_Application.configValue == null || EKYC_Application.configValue == "") {
           EKYC_Application.configValue = ConfigValue;

       }

       if(EKYC_Application.authorization==null || EKYC_Application.authorization=="")
       {
           EKYC_Application.authorization =intent.getStringExtra("bearerToken");
       }

       // The server address prefixes both request URLs, so it is taken from the intent on every
       // launch.
       EKYC_Application.baseUrl=intent.getStringExtra("serverAddress");


       if (EKYC_Application.baseUrl == null || EKYC_Application.baseUrl.isEmpty()) {
           App.showResourceError(StringRes.errorInServerAddress, this );
           return;
       }
       // the caller code is read from the token's claims
       String callerCode = (String) BitmapUtils.parseJwtClaims(EKYC_Application.token).get("callerCode");


        // The JSON number values in the response are handled later by parseTokenResult; this call
        // only starts the first of the two chained requests.
        fetchTokenProviderProperties(callerCode);


    }

    public void cancel(View view) {
        // Abandons the flow through App.abortToken using the token read at startup.
        App.abortToken(EKYC_Application.token, this);
    }

    public void next(View view)
    {
        requestPermissions();
    }

    /**
     * Swaps the progress bar and loading text for the button, title and after-loading view; a
     * missing view's exception is swallowed so the screen still loads.
     */
    public void setLoadingState(boolean state)
    {
        try {
            progressBar.setVisibility(View.GONE);
            firstButton.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
            afterLoadingView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {}


    }

    public void showSteps(InnerResultOfProvider model)
    {
        // The counter numbers only enabled steps; for example, with only selfie and video enabled,
        // the text is the selfie label numbered 1 and the video label numbered 2.
        String steps="";
        int i=1;
        if(model.isSignaturePermission()) {
            steps += i + "- اخذ امضا \n";
            i++;
        }
        if(model.isSelfiePermission()) {
            steps += i + "- اخذ تصویر سلفی \n";
            i++;
        }

        if(model.isVideoPermission()) {
            steps += i + "- اخذ ویدیو سلفی \n";
            i++;
        }
        if (model.isAdmittancePermission()) {
            steps += i + "- اخذ ویدیو اقرار \n";
            i++;
        }

        stepsView.setText(steps);
        // The button appears only after the steps are listed, so permissions are normally
        // requested once providerResult has been stored.
        setLoadingState(true);
    }



//    set token
public void setToken(String TokenValue,String configValue,String baseUrl)
{
    // Posts the token and its signature to the SetToken endpoint. On response code 0 it stores the
    // parsed result and sends client info; otherwise it shows the server's ErrorMessage.
    JsonObject jsonObject = new JsonObject();
    jsonObject.addProperty("tokenValue", TokenValue);
    jsonObject.addProperty("tokenSignature", configValue==null?"":configValue);
    String JSON = jsonObject.toString();
    RequestBody requestBody  = RequestBody.create(
            MediaType.parse("application/json"), JSON);
    App.ApiService ApiService = App.getRetrofit().create(App.ApiService.class);
    // The bearer token extra is passed with the request, and the endpoint URL is built from the
    // server address.
    Call<ResponseBody> call = ApiService.setToken(baseUrl+"/api/Inquiry/SetToken",EKYC_Application.authorization,requestBody);
    call.enqueue(new Callback<ResponseBody>()
    {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
        {
            try
            {
                ResponseBody body=response.body();
                // Retrofit gives a null body for an unsuccessful HTTP status, so this throws and
                // the catch shows the receive-data error instead.
                String json = body.string();
                ResultClass model= new Gson().fromJson(json,ResultClass.class);
                // A response code of 0 is the success case; any other code carries an exception
                // map whose ErrorMessage is shown.
                if(model.getRespnseCode()==0)
                {
                    LinkedTreeMap result=(LinkedTreeMap) model.getResult();
                    App.setTokenResult=parseTokenResult(result);

                    // Client info is sent only after App.setTokenResult holds the parsed result.
                    App.sendClientInfo(TokenValue,firstStarterActivity.this);

                }
                    else
                    {
                        LinkedTreeMap exception = (LinkedTreeMap) model.getException();
                        App.showError((String) exception.get("ErrorMessage"),firstStarterActivity.this);
                }


            }
            catch (Exception e)
            {
                e.printStackTrace();
                String stackTraceMessages="";
                stackTraceMessages+="setnewToken"+ "/call.toString = "+call.toString()+ "\n\n";
                stackTraceMessages+="Throwable = "+e.getMessage()+ "\n\n";
                stackTraceMessages+="Throwable.getStackTrace = "+e.getStackTrace().toString()+ "\n\n";
                stackTraceMessages+="Throwable.getLocalizedMessage = "+e.getLocalizedMessage()+ "\n\n";
                // The user sees only the generic receive-data message, whatever the exception was.
                App.showResourceError(StringRes.error_in_recive_data, firstStarterActivity.this);

            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t)
        {
            App.showResourceError(StringRes.networkError,firstStarterActivity.this);
        }

    });

}

    /**
     * Gson reads untyped JSON numbers as Double, so Status and CallbackType are cast to Double and
     * the other fields to String.
     */
    private ResultOfSetToken parseTokenResult(LinkedTreeMap result) {

            ResultOfSetToken resultData=new ResultOfSetToken(
                    (String) result.get("CallerCode"),
                    (String) result.get("OrderID"),
                    (Double) result.get("Status"),
                    (String) result.get("CallbackURL"),
                    (Double) result.get("CallbackType"),
                    (String) result.get("RequestDateTime"),
                    (String) result.get("ExpirationDateTime")
            );

            return resultData;


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            if (grantResults.length > 0) {
                // Any single denial stops the flow; for example, with results granted, denied,
                // granted, the error shows at the second entry and the next screen never opens.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                        App.showErrorResource(StringRes.toContinueNeedAccessGranted,firstStarterActivity.this,false);
                        return;
                    }
                }

                openNextScreen();


            } else {
                // An empty result array, as when the request is interrupted, is treated like a
                // denial.
                App.showErrorResource(StringRes.toContinueNeedAccessGranted,firstStarterActivity.this,false);
            }
        }


    }

    private void openNextScreen()
    {
        try{
            Intent intent2=null;
            Bundle bundle=new Bundle();

            // These flags let the next screen know which later capture steps remain.
            bundle.putBoolean("VideoPermission",EKYC_Application.providerResult.getResult().isVideoPermission());
            bundle.putBoolean("SelfiePermission",EKYC_Application.providerResult.getResult().isSelfiePermission());
            bundle.putBoolean("SignaturePermission",EKYC_Application.providerResult.getResult().isSignaturePermission());


            // The first enabled step wins in the order signature, selfie, video; for example, with
            // signature off and selfie and video on, the selfie screen opens.
            if(EKYC_Application.providerResult.getResult().isSignaturePermission())
            {
                intent2=new Intent(this, LiveNessSignActivity.class);
            }
            else  if(EKYC_Application.providerResult.getResult().isSelfiePermission())
            {
                intent2=new Intent(this, LiveNessEhrazActivity.class);
            }
            else if(EKYC_Application.providerResult.getResult().isVideoPermission())
            {
                intent2=new Intent(this, VideoCaptureActivity.class);

            }
            else
            {
                // With none of the three capture steps enabled, the token is verified directly and
                // no activity is started.
                App.verifyToken(this);
                return;
            }



            // The original extras are copied first and the flags after, so the flags win on any
            // shared key.
            intent2.putExtras(this.getIntent());
            intent2.putExtras(bundle);

            // Finishing this screen keeps back navigation from returning to it.
            this.finish();
            startActivity(intent2);

        }
        catch(Exception e)
        {
            // Any exception, such as providerResult not yet being set, is only printed, and the
            // user stays on this screen.
            e.printStackTrace();
        }
    }

    //    provider properties
    public void fetchTokenProviderProperties(String callerCode) {
        // Posts the caller code to GetTokenProviderProperties. Its response feeds showSteps and
        // then setToken, so the two requests always run in that order.
        App.ApiService ApiService = App.getRetrofit().create(App.ApiService.class);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("callerCode", callerCode);
        String JSON = jsonObject.toString();
        RequestBody requestBody  = RequestBody.create(
                MediaType.parse("application/json"), JSON);
        Call<ResponseBody> call = ApiService.getTokenProviderProperties(EKYC_Application.baseUrl+"/api/Inquiry/GetTokenProviderProperties",EKYC_Application.authorization,requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {

                    ResponseBody body= null;
                    body = response.body();
                    String json = body.string();

                    // This shared result is read again by openNextScreen when permissions are
                    // granted.
                    EKYC_Application.providerResult= new Gson().fromJson(json,ResultOfProvider.class);
                    showSteps(EKYC_Application.providerResult.getResult());
                    // SetToken is sent only after the provider properties are parsed and the steps
                    // are listed.
                    setToken(EKYC_Application.token,EKYC_Application.configValue,EKYC_Application.baseUrl);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    String stackTraceMessages="";
                    stackTraceMessages+="getTokenData"+ "/call.toString = "+call.toString()+ "\n\n";
                    stackTraceMessages+="Throwable = "+e.getMessage()+ "\n\n";
                    stackTraceMessages+="Throwable.getStackTrace = "+e.getStackTrace().toString()+ "\n\n";
                    stackTraceMessages+="Throwable.getLocalizedMessage = "+e.getLocalizedMessage()+ "\n\n";
                    App.showResourceError(StringRes.error_in_recive_data, firstStarterActivity.this );
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                String stackTraceMessages="";
                stackTraceMessages+="getTokenData"+ "//call.toString = "+call.toString()+ "\n\n";
                stackTraceMessages+="Throwable = "+t.getMessage()+ "\n\n";
                stackTraceMessages+="Throwable.getStackTrace = "+t.getStackTrace().toString()+ "\n\n";
                stackTraceMessages+="Throwable.getLocalizedMessage = "+t.getLocalizedMessage()+ "\n\n";
                // A transport failure shows the network error, and no SetToken request is made.
                App.showResourceError(StringRes.networkError, firstStarterActivity.this );
            }
        });
    }
}
