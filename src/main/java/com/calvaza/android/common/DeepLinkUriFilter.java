/*
 * Activity that, when launched with a URI in its intent, shows an alert dialog with the URI's id
 * query parameter and the full URI, and shows nothing when there is no URI.
 */
package com.calvaza.android.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calvaza.android.util.Utils;

public class DeepLinkUriFilter extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatActivityBase.EnableEdgeToEdgeAndApplyInsets(this);

        // Show the deep link's "id" query parameter together with the full URI
        Intent intent = getIntent();

        Uri intentData = intent.getData();

        if (intentData != null) {
            // If the URI has no id parameter, getQueryParameter returns null, so the dialog text
            // reads "@id=null".
            String id = intentData.getQueryParameter("id");
            Utils.Show.showAlertDialog(this, "@id=" + id + " @data=" + intentData);
        }
    }
}
