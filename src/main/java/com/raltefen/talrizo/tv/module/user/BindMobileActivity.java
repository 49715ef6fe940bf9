/*
 * Binds a mobile number to the account on a remote-driven screen. It asks UserService to send a
 * verification code, then submits the number and code together and finishes with RESULT_OK once
 * the server accepts them. initContent wires Enter-key listeners that walk focus from the number
 * field to the code button and from the code field to the commit button. Text watchers keep each
 * button enabled only while its inputs are complete. A confirmed code request starts a 60-tick
 * countdown on the code button, driven by a repeating TimerTask held in countdownTask so that a
 * new request or onDestroy can cancel it.
 */
package com.raltefen.talrizo.tv.module.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.user.UserService;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.TimerUtil;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;

import java.util.TimerTask;

@Deprecated
public class BindMobileActivity extends BaseActivityTV {

	private EditText mobileInput;
	
	private EditText verifyCodeInput;
	
	private Button getCodeButton;
	
	private Button commitButton;
	
	private TimerTask countdownTask;
	
	private int countdownSeconds;
	
	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(AppResources.Layout.activity_user_mobile_bind);

		mobileInput = (EditText) findViewById(AppResources.Id.mobile);
		verifyCodeInput = (EditText) findViewById(AppResources.Id.verify_code);
		getCodeButton = (Button) findViewById(AppResources.Id.get_code_btn);
		commitButton = (Button) findViewById(AppResources.Id.commit_btn);
		
		// Both buttons start disabled; the text watchers below are what turn them on as input
		// arrives.
		getCodeButton.setEnabled(false);
		commitButton.setEnabled(false);
		
		mobileInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_ENTER)  {
					// Focus moves on only once the number has 11 characters, and returning false
					// leaves the key to normal handling.
					if(mobileInput.length() == 11) {
						getCodeButton.requestFocus();
					}
				}
				return false;
			}
		});
		
		getCodeButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// One press asks once: on its down, which is consumed so that no click follows.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)  {
					// This repeats the button's enable rule, so an incomplete number lets the key
					// fall through without a request.
					if(mobileInput.length() == 11) {
						onGetVerifyCodeClicked(v);
						return true;
					}
				}
				return false;
			}
		});
		
		verifyCodeInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_ENTER)  {
					if(verifyCodeInput.length() > 0) {
						commitButton.requestFocus();
					}
				}
				return false;
			}
		});
		
		commitButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// As on the code button, one press submits once.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)  {
					// This is the same rule as updateCommitButton, so a submission never starts
					// with a short number or an empty code.
					if(mobileInput.length() == 11 && verifyCodeInput.length() > 0) {
						onCommitClicked(v);
						return true;
					}
				}
				return false;
			}
		});
		
		mobileInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Mobile numbers are limited to 11 digits
				if(s.length() > 11) {
					// Example: a 12th character makes s 12 long, so the text is cut back to its
					// first 11. setText fires this method again with length 11, which does no more
					// cutting, and the cursor is put back at the end, position 11.
					mobileInput.setText(s.subSequence(0, 11));
					mobileInput.setSelection(mobileInput.length());
				}
				// This runs after any truncation, so the commit state is judged on at most 11
				// characters.
				updateCommitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The code button tracks the number's length on every edit, 11 characters enabling
				// it and anything else disabling it.
				getCodeButton.setEnabled(mobileInput.length() == 11);
			}
		});
		
		verifyCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCommitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onInitData(BaseFragment fragment) {
	}

	private void updateCommitButton() {
		// The commit button needs exactly 11 characters in the number and at least one character
		// in the code. For example, a 10-character number keeps it disabled whatever the code
		// holds.
		commitButton.setEnabled(mobileInput.getText().length() == 11 && verifyCodeInput.getText().length() > 0);
	}
	
	private String getMobile() {
		return mobileInput.getText().toString();
	}

	private String getVerifyCode() {
		return verifyCodeInput.getText().toString();
	}

	// Disables the "get code" button and counts down 60 seconds before enabling it again
	private void startCountdown() {
		// The counter is reset and any running task is cancelled, so a second successful request
		// restarts from 60 and doesn't leave two tasks ticking.
		countdownSeconds = 60;
		if(countdownTask != null) {
			countdownTask.cancel();
		}
		// The button is disabled at once, without waiting for the first tick.
		BackgroundTask.post(new Runnable() {
			@Override
			public void run() {
				getCodeButton.setEnabled(false);
			}
		});
		// Storing this instance is what lets the next startCountdown call and onDestroy cancel it.
		this.countdownTask = new TimerTask() {
			@Override
			public void run() {
				// Traced per run: the first run shows "59s", and the 60th run reaches 0 and shows
				// "0s". The clamp keeps the value from ever going below 0.
				BindMobileActivity.this.countdownSeconds--;
				if(BindMobileActivity.this.countdownSeconds < 0) {
					BindMobileActivity.this.countdownSeconds = 0;
				}
				BackgroundTask.post(new Runnable() {
					@Override
					public void run() {
						BindMobileActivity.this.getCodeButton.setText(BindMobileActivity.this.countdownSeconds + "s");
					}
				});
				if(BindMobileActivity.this.countdownSeconds == 0) {
					// The task stops itself at 0, then the button is re-enabled and its label
					// restored to the request text.
					this.cancel();
					BackgroundTask.post(new Runnable() {
						@Override
						public void run() {
							BindMobileActivity.this.getCodeButton.setEnabled(true);
							BindMobileActivity.this.getCodeButton.setText(AppResources.StringRes.get_verify_code);
						}
					});
				}
			}
		};
		
		TimerUtil.schedule(this.countdownTask, 0, 1000);
	}
	
	@Override
	protected void onDestroy() {
		// A countdown still running stops with the screen.
		if (countdownTask != null) {
			countdownTask.cancel();
		}
		super.onDestroy();
	}

	public void onGetVerifyCodeClicked(View v) {

		// The loading indicator stays up until the callback, which hides it before checking the
		// outcome, so it clears on success and failure alike.
		showLoading();
		UserService.getInstance().requestVerifyCode(getHostActivity(), getMobile(), false, new HttpClient.ResponseCallback<ResultUtils>() {
			@Override
			public void onResponse(HttpRequest request, HttpResponse response, ResultUtils result) {
				hideLoading();
				// Success needs a successful transport response and a non-null result that reports
				// success; anything else, including a null result, goes to showResponseError.
				if (response.isSuccess() && result != null && result.isSuccess()) {
					
					// The countdown starts only after a confirmed send. A failed request never
					// disables the button, so the user can try again at once.
					startCountdown();
					BackgroundTask.post(new Runnable() {
						@Override
						public void run() {
							// The keyboard opens on the code field, since typing the received code
							// is the next step.
							ViewUtils.showKeyboard((Activity) getHostActivity(), verifyCodeInput);
						}
					});

				} else {
					showResponseError(result);
				}
			}
		});
	
	}

	public void onCommitClicked(View v){
		showLoading();
		UserService userService = UserService.getInstance();
		userService.bindMobile((Context) BindMobileActivity.this, getMobile(), getVerifyCode(), null, null, new HttpClient.ResponseCallback<ResultUtils>() {
			@Override
			public void onResponse(HttpRequest request, HttpResponse response, ResultUtils result) {
				hideLoading();
				// Both failure branches show the same error, and result may be null when the
				// transport itself failed.
				if(response.isSuccess()) {
					if(result != null && result.isSuccess()) {
						// RESULT_OK tells the launching screen the binding went through before
						// this one closes.
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						showResponseError(result);
					}
				} else {
					showResponseError(result);
				}
			}
		});

	}
}
