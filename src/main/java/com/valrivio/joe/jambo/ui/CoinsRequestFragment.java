/*
 * Dialog that offers two ways to get coins. Tapping the katika text hands off to the host activity
 * through CoinsRequestListener.giveCoins. The form sends a COINS_REQUEST log event to GameSparks
 * with a lowercased friend name, a positive amount and an optional message. The send button parses
 * the amount, checks network availability, then requires a name and an amount of at least 1, and
 * the response callback shows a toast for success or for an unknown target and closes the dialog.
 */
package com.valrivio.joe.jambo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.gamesparks.sdk.GSEventConsumer;
import com.gamesparks.sdk.android.GSAndroidPlatform;
import com.gamesparks.sdk.api.autogen.GSResponseBuilder;
import com.valrivio.joe.jambo.R;

public class CoinsRequestFragment extends DialogFragment {

    /**
     * Null when the host activity does not implement the interface; tapping the katika text then
     * neither gives coins nor closes the dialog.
     */
    private CoinsRequestListener mCoinsRequestListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the activity as listener if it implements the interface
        mCoinsRequestListener =
                (getActivity() instanceof CoinsRequestListener) ? (CoinsRequestListener) getActivity() : null;

        // Set the style:
        setStyle(STYLE_NO_FRAME, R.style.CoinsRequestTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.coins_request_layout, container);

        final TextView coinsKatikaTextView = rootView.findViewById(R.id.katika_coins_request_textview);
        coinsKatikaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCoinsRequestListener != null) {
                    mCoinsRequestListener.giveCoins();
                    dismiss();
                }
            }
        });

        final EditText friendNameEditText = rootView.findViewById(R.id.friend_coins_request_name_edittext);
        final EditText friendAmountEditText = rootView.findViewById(R.id.friend_coins_request_amount_edittext);
        final EditText friendMessageEditTxt = rootView.findViewById(R.id.friend_coins_request_message_edittext);
        final ImageButton sendCoinsRequestButton = rootView.findViewById(R.id.send_coins_request_button);
        // Captured when the view is created and used for the toasts shown in the response
        // callback.
        final Context context = getActivity();
        sendCoinsRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowercased before sending, so "ABC" and "abc" produce the same TARGET_NAME.
                final String friendName = friendNameEditText.getText().toString().toLowerCase();
                final String friendAmount = friendAmountEditText.getText().toString();
                // An empty amount becomes 0, which the check below rejects, and so does an amount
                // with too many digits for an int.
                int amount = 0;
                try {
                    // For example "250" gives 250, "-5" gives -5 and is rejected below, and " 5"
                    // with a leading space throws and leaves 0.
                    amount = (friendAmount.isEmpty()) ? 0 : Integer.parseInt(friendAmount);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }
                final int requestedAmount = amount;

                // Check gamesparks availability:
                if (GSAndroidPlatform.gs() != null && !GSAndroidPlatform.gs().isAvailable()) {
                    // Stops only when an instance exists and reports itself unavailable; with no
                    // instance the checks below still run, but nothing is sent.
                    Toast.makeText(getContext(), R.string.no_network_access, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The name is checked before the amount, so an empty name shows the name error
                // even when the amount is also invalid.
                if (!friendName.isEmpty()) {
                    if (requestedAmount < 1) {
                        Toast.makeText(getContext(), getString(R.string.invalid_coins_request_amount),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final String requestMessage = friendMessageEditTxt.getText().toString();
                    if (GSAndroidPlatform.gs() != null) {
                        // The event carries the lowercased name, the parsed amount and the message
                        // text, which may be empty.
                        GSAndroidPlatform.gs().getRequestBuilder()
                                .createLogEventRequest()
                                .setEventKey("COINS_REQUEST")
                                .setEventAttribute("TARGET_NAME", friendName)
                                .setEventAttribute("REQUESTED_AMOUNT", requestedAmount)
                                .setEventAttribute("MESSAGE", requestMessage)
                                .send(new GSEventConsumer<GSResponseBuilder.LogEventResponse>() {
                                    @Override
                                    public void onEvent(GSResponseBuilder.LogEventResponse logEventResponse) {
                                        // getString and dismiss need the fragment to be attached.
                                        // If the dialog has already closed when the response
                                        // comes, the exception is caught and logged to Crashlytics
                                        // instead of ending the app.
                                        try {
                                            // Any error in the response is shown as an unknown
                                            // target, whatever its cause, and in either case the
                                            // dialog then closes.
                                            if (!logEventResponse.hasErrors()) {
                                                Toast.makeText(context, getString(R.string.coins_request_sent),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(context, getString(R.string.unknown_coins_request_target),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                            dismiss();
                                        } catch (Exception ex) {
                                            Crashlytics.logException(ex);
                                        }
                                    }
                                });
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.invalid_coins_request_target_name),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Implemented by the host activity to handle the katika option.
     */
    public interface CoinsRequestListener {
        void giveCoins();
    }
}
