/*
 * Shows a four-digit PIN keypad and closes only when the entered digits match the PIN stored in
 * shared preferences. Each digit tap fills the next of four slots and masks its box with an
 * asterisk, while backspace empties the last filled slot. When the fourth digit lands the entry is
 * compared with the stored digits. A match sets the shared skip flag and finishes, and a mismatch
 * wipes the keypad so entry starts over.
 */
package com.syvovex.contadordemoedasenotas;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PasswordActivity extends AppCompatActivity {

    /**
     * Holds the stored PIN under the keys p1 to p4; this screen only reads them, on each fourth
     * digit.
     */
    private SharedPreferences prefs;

    // The 4 digits and the 4 text box where they find their place
    private int digit1;
    private int digit2;
    private int digit3;
    private int digit4;
    private EditText pinBox1;
    private EditText pinBox2;
    private EditText pinBox3;
    private EditText pinBox4;

    /**
     * Number of digits entered so far, kept between 0 and 4; it picks both the slot the next tap
     * fills and the slot backspace clears.
     */
    private int digitCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        getSupportActionBar().hide();

        // Lock the screen at portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The stored digits are looked up in this file by name, so a file holding no PIN keys
        // makes every entry fail.
        prefs = getSharedPreferences("com.example.contadordemoedasenotas", MODE_PRIVATE);

        pinBox1 = findViewById(R.id.edit_text_1);
        pinBox2 = findViewById(R.id.edit_text_2);
        pinBox3 = findViewById(R.id.edit_text_3);
        pinBox4 = findViewById(R.id.edit_text_4);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The digit is taken from the button's label, so each keypad button's text must be
                // a plain number or parsing throws.
                Button button = (Button) view;

                // Only 4 digits. No more.
                if (digitCount <= 3) {
                    digitCount++;
                }

                // Pick the correct position and update the pin's value
                switch(digitCount) {
                    case 1:
                        digit1 = Integer.parseInt(button.getText().toString());
                        pinBox1.setText("*");
                        break;
                    case 2:
                        digit2 = Integer.parseInt(button.getText().toString());
                        pinBox2.setText("*");
                        break;
                    case 3:
                        digit3 = Integer.parseInt(button.getText().toString());
                        pinBox3.setText("*");
                        break;
                    case 4:
                        digit4 = Integer.parseInt(button.getText().toString());
                        pinBox4.setText("*");

                        // Check to see if the password is correct
                        if (digit1 != -1 && digit2 != -1 && digit3 != -1 && digit4 != -1 &&
                                digit1 == prefs.getInt("p1", -1) &&
                                digit2 == prefs.getInt("p2", -1) &&
                                digit3 == prefs.getInt("p3", -1) &&
                                digit4 == prefs.getInt("p4", -1)) {
                            // The password is correct. Go back to calculator screen
                            CurrencyTables.skipLock = true;
                            finish();
                        } else {
                            // Password is not correct, so reset keypad
                            pinBox1.setText(null);
                            pinBox2.setText(null);
                            pinBox3.setText(null);
                            pinBox4.setText(null);

                            digit1 = -1;
                            digit2 = -1;
                            digit3 = -1;
                            digit4 = -1;

                            digitCount = 0;
                        }
                        break;
                }
            }
        };

        findViewById(R.id.number_0).setOnClickListener(listener);
        findViewById(R.id.number_1).setOnClickListener(listener);
        findViewById(R.id.number_2).setOnClickListener(listener);
        findViewById(R.id.number_3).setOnClickListener(listener);
        findViewById(R.id.number_4).setOnClickListener(listener);
        findViewById(R.id.number_5).setOnClickListener(listener);
        findViewById(R.id.number_6).setOnClickListener(listener);
        findViewById(R.id.number_7).setOnClickListener(listener);
        findViewById(R.id.number_8).setOnClickListener(listener);
        findViewById(R.id.number_9).setOnClickListener(listener);

        View.OnClickListener backspaceListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Similar as above, just the listener for the backspace
                switch (digitCount) {
                    case 1:
                        digit1 = -1;
                        pinBox1.setText(null);
                        break;
                    case 2:
                        digit2 = -1;
                        pinBox2.setText(null);
                        break;
                    case 3:
                        digit3 = -1;
                        pinBox3.setText(null);
                        break;
                    case 4:
                        pinBox4.setText(null);
                        digit4 = -1;
                        break;
                }

                // Move the cursor one position back, but don't move it back if
                // digitCount is 0
                if (digitCount >= 1) {
                    digitCount--;
                }
            }
        };

        findViewById(R.id.backspace).setOnClickListener(backspaceListener);
    }
}
