/*
 * Sends the trimmed message through a chooser as the body of an ACTION_SEND intent, with the app
 * name plus " feedback" as its subject, then closes the form. A blank message only shows a toast.
 */
package com.ixlavan.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlavan.pages.applock.BaseActivity;

/**
 * Opened from the overflow menu's "Contact us". The typed message is handed to an e-mail app;
 * an empty message sends nothing.
 */
public class FeedbackForm extends BaseActivity {

    EditText message;
    Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_form);
        message = (EditText)findViewById(R.id.message);
        send = (Button)findViewById(R.id.send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a message of only spaces or line breaks count as empty, so the
                // toast shows and the form stays open.
                String text = message.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please enter a message", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent email = new Intent(Intent.ACTION_SEND);
                // The rfc822 type asks for apps that handle mail, and the chooser lets the user
                // pick one; no recipient is set.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback");
                email.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(email, "Send feedback"));
                // The form closes as soon as the chooser starts, whether or not the mail is then
                // sent.
                finish();
            }
        });
    }
}
