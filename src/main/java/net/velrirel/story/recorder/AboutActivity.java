/*
 * Shows an about page from the app's assets in a zoomable WebView, choosing the page for the
 * device language when one exists. onCreate builds the page name from the default locale's
 * language code and checks it with assetExists, which lists the asset folder. It then loads either
 * that page or the English one. The action bar's up arrow closes the screen.
 */
package net.velrirel.story.recorder;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.velrirel.framework.CommonVariables;
import net.velrirel.main.GlobalVelrirel;

public class AboutActivity extends AppCompatActivity {

    /**
     * Reports whether an asset path exists by listing its parent folder and comparing each entry
     * with the file name. A path with no parent lists the asset root. A failed listing or an empty
     * folder gives false. Example: "docs/a.htm" lists "docs" and looks for "a.htm".
     */
    private boolean assetExists(AssetManager assetManager, String szPath) {
        String []list;
        try {
            File fullName = new File(szPath);
            String intoPath = fullName.getParent();
            if(intoPath == null) {
                intoPath = "";
            }
            String szFileName = fullName.getName();
            list = assetManager.list(intoPath);
            if(list != null && list.length > 0) {
                for(String file : list) {
                    if(szFileName.equals(file))
                        return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String szAssetFile;
        super.onCreate(savedInstanceState);
        // When restored from saved state before the application has loaded, the screen closes
        // instead of building its views.
        if (savedInstanceState != null) {
            if(!CommonVariables.IsApplicationLoaded) {
                finish();
                return;
            }
        }
        setContentView(R.layout.with_about_application);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        szAssetFile = String.format("about_story_recorder.%s.htm", Locale.getDefault().getLanguage());
        if(assetExists(getResources().getAssets(), szAssetFile)) {
            szAssetFile = String.format("file:///android_asset/about_story_recorder.%s.htm", Locale.getDefault().getLanguage());
            webView.loadUrl(szAssetFile);
        }
        else {
            // Used when no page matches the language.
            webView.loadUrl("file:///android_asset/about_story_recorder.en.htm");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            GlobalVelrirel oApplication = (GlobalVelrirel) getApplicationContext();
            StringUtils.isEmpty(CommonVariables.m_szNickName);
        }
    }

}
