/*
 * Shows a category title and description passed in as intent extras, with a close icon that
 * finishes the screen and a read-more button that opens the given URL in another app.
 */
package com.dorbenex.taropoud.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorbenex.taropoud.R;

public class PopupWiki extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_wiki);

        Intent intent = getIntent();

        String catName = intent.getStringExtra("categoryName");
        String desc_text = intent.getStringExtra("desc_text");
        // A missing URL becomes an empty string, so the isEmpty check in the click handler never
        // meets null.
        String desc_url = intent.getStringExtra("desc_url") != null ? intent.getStringExtra("desc_url") : "";


        TextView catTv = findViewById(R.id.wiki_cat_title_tv);
        TextView descTv = findViewById(R.id.wiki_cat_desc_tv);
        ImageView closePopUP = findViewById(R.id.close_iv);
        Button readMoreBtn = findViewById(R.id.read_more_btn);

        catTv.setText(catName);
        descTv.setText(desc_text);

        closePopUP.setOnClickListener(view -> finish());
        readMoreBtn.setOnClickListener(view -> {
            // With no URL, the first tap hides the button and opens nothing. INVISIBLE keeps the
            // button's space in the layout.
            if(desc_url.isEmpty()){
                //if read more empty
                readMoreBtn.setVisibility(View.INVISIBLE);
            }else{
                // ACTION_VIEW lets the system choose an app to open the URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(desc_url));
                startActivity(browserIntent);
            }
        });


    }
}
