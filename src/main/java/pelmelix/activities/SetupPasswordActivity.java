/*
 * On OK the typed PIN is checked first against the digit rule and then against the confirmation
 * field, and only the first failure is shown as a toast. A PIN that passes both checks is stored
 * through PinCodeManager before the result is set and the screen closes.
 */
package pelmelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pincode.PinCodeManager;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ToastUtil;

/**
 * Sets the hidden zone's PIN: the user types it twice; a PIN of 4 to 8 digits that matches is
 * saved and handed back to the caller under "save_pin_code" with RESULT_OK.
 */
public class SetupPasswordActivity extends MyAppCompatActivity {
    private EditText pinText, confirmText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_password);
        pinText = (EditText) findViewById(R.id.pinEt);
        confirmText = (EditText) findViewById(R.id.pinConfirmEt);
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePin();
            }
        });
    }

    private void savePin() {
        String pin = pinText.getText().toString();
        // matches needs the whole text to be 4 to 8 digits. For example, "0042" passes, while
        // "123" and "12a4" fail, and leading zeros are kept because the PIN stays a String.
        if (!pin.matches("\\d{4,8}")) {
            ToastUtil.show(this, R.string.pincode_rule, Toast.LENGTH_SHORT);
        } else if (!pin.equals(confirmText.getText().toString())) {
            ToastUtil.show(this, R.string.pincode_mismatch, Toast.LENGTH_SHORT);
        } else {
            // The PIN is saved before setResult and finish, so the stored value is already written
            // when the caller receives RESULT_OK.
            PinCodeManager.getInstance().setPinCode(pin);
            setResult(RESULT_OK, new Intent().putExtra("save_pin_code", pin));
            finish();
        }
    }
}
