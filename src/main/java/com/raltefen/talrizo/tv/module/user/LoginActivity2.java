/*
 * Signs a user in with a mobile number and password, or through a QR code, and finishes with
 * RESULT_OK on success. initContent asks UserService about a random scene id. Once that succeeds,
 * it draws the QR image itself with QrCodeUtils from a fixed address carrying the id, then polls
 * for a login bound to the same id. loginRequest holds the pending poll, so onStop can cancel it
 * and onRestart can start it again. Enter walks focus from the number to the password to the
 * commit button, and watchers keep commit enabled only while both fields are filled. Any of the
 * four observed notifications closes the screen, and reset or registration screens that return
 * RESULT_OK close it too.
 */
package com.raltefen.talrizo.tv.module.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.response.LoginResult;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.user.UserService;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.QrCodeUtils;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;

import java.util.UUID;

@Deprecated
public class LoginActivity2 extends BaseActivityTV implements NotificationCenter.Listener {

	private EditText mobileInput;
	
	private EditText passwordInput;
	
	private View commitButton;

	/**
	 * Shared by the reset and registration launches, so onActivityResult treats RESULT_OK from
	 * either the same way.
	 */
	private final int requestCode = 12001;

	/**
	 * The handle of the current QR poll, null until polling first starts. onRestart relies on that
	 * to decide whether to resume.
	 */
	private RequestHandle loginRequest;

	/**
	 * The scene id is generated once per instance. It goes into the drawn QR address and into
	 * every poll, linking a scan to this screen's poll.
	 */
	private String qrSceneId = UUID.randomUUID().toString();

	@Override
	protected void initContent(Bundle savedInstanceState) {

		setContentView(AppResources.Layout.activity_login2);

		mobileInput = (EditText) findViewById(AppResources.Id.mobile);
		passwordInput = (EditText) findViewById(AppResources.Id.password);
		commitButton = findViewById(AppResources.Id.commit_btn);
		
		updateCommitButton();

		// Four names are observed, and onNotification finishes the screen whichever of them fires.
		NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_STATE_UPDATE");
		NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_TV_PROGRAM_STATS_UPDATE");
		NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_TRAIN_PLAN_UPDATE");
		NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_VIDEO_STATE_UPDATE");

		showLoading();

		UserService userService = UserService.getInstance();
		userService.getQrCodeUrl(this, qrSceneId, new HttpClient.ResponseCallback<ResultUtils>() {
			@Override
			public void onResponse(HttpRequest request, HttpResponse response, ResultUtils result) {
				hideLoading();
				// On failure only the loading indicator is hidden: no image is drawn and no
				// polling starts.
				if(ResultUtils.isSuccess(result)) {

					BackgroundTask.post(new Runnable() {
						@Override
						public void run() {
							ImageView view = (ImageView) LoginActivity2.this
									.findViewById(AppResources.Id.qrImage);
							// The bitmap's side is the _250dp dimension converted to pixels. The
							// address ends with qrSceneId, the same id startQrPolling polls with.
							view.setImageBitmap(QrCodeUtils.createQrBitmap("http://web.example/tv/register.html?uuid="
									+ qrSceneId, ViewUtils.getDimenPixelSize(getHostActivity(), AppResources.DimenRes._250dp)));
						}
					});

					startQrPolling();
				}
			}
		});
		
		mobileInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every Enter event the focused field receives is consumed, down or up alike. A
				// non-empty field clears its own focus and hands it to the password field, and an
				// empty one shows a toast instead.
				if(v.isFocused()) {
					if(keyCode == KeyEvent.KEYCODE_ENTER)  {
						if(mobileInput.getText().length() > 0) {
							mobileInput.clearFocus();
							passwordInput.requestFocus();
						} else {
							ViewUtils.showToast(getContext(), "请输入手机号！");
						}
						return true;
					}
				}
				return false;
			}
		});
		
		passwordInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(v.isFocused()) {
					if(keyCode == KeyEvent.KEYCODE_ENTER)  {
						// The same pattern as the number field: a filled password passes focus to
						// commit, and an empty one shows a toast.
						if(passwordInput.getText().length() > 0) {
							passwordInput.clearFocus();
							commitButton.requestFocus();
						} else {
							ViewUtils.showToast(getContext(), "请输入密码！");
						}
						return true;
					}
				}
				return false;
			}
		});
		
		commitButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter's down on the focused button submits; the whole press is consumed.
				if(v.isFocused()) {
					if(keyCode == KeyEvent.KEYCODE_ENTER)  {
						if (event.getAction() != KeyEvent.ACTION_DOWN) {
							return true;
						}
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
					// Example: a 12th character makes s 12 long, so it is cut back to its first
					// 11. setText re-enters this method with length 11, which does nothing more,
					// and the cursor returns to the end.
					mobileInput.setText(s.subSequence(0, 11));
					mobileInput.setSelection(mobileInput.length());
				}
				updateCommitButton();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordInput.addTextChangedListener(new TextWatcher() {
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

		findViewById(AppResources.Id.forget_text).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				v.setPivotX(0);
				// The left-edge, mid-height pivot makes the text grow 1.3 times rightward from
				// where it starts.
				v.setPivotY(v.getHeight() / 2);

				if(hasFocus) {
					v.animate().scaleX(1.3f).scaleY(1.3f).start();
				} else {
					v.animate().scaleX(1f).scaleY(1f).start();
				}
			}
		});

		// Pointer hover gives the same 1.3 enlargement as focus. Every hover event is consumed,
		// and only enter and exit change the scale.
		findViewById(AppResources.Id.forget_text).setOnHoverListener(new View.OnHoverListener() {
			@Override
			public boolean onHover(View v, MotionEvent event) {
				v.setPivotX(0);
				v.setPivotY(v.getHeight() / 2);

				if(event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
					v.animate().scaleX(1.3f).scaleY(1.3f).start();
				} else if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
					v.animate().scaleX(1f).scaleY(1f).start();
				}
				return true;
			}
		});
	}
	
	private void updateCommitButton() {
		// Any non-empty number and password enable commit; the number need not reach 11
		// characters.
		commitButton.setEnabled(mobileInput.getText().length() > 0 && passwordInput.getText().length() > 0);
	}

	@Override
	protected void onInitData(BaseFragment fragment) {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Polling that onStop ended goes on once the QR code is shown again.
		if (loginRequest != null) {
			startQrPolling();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		stopQrPolling();
	}

	// Waits for the QR code registration login, replacing any pending request
	private void startQrPolling() {
		// This locks the activity, the same monitor as the synchronized stopQrPolling, so start
		// and stop never interleave on loginRequest. The previous request is cancelled first so
		// only one poll is pending.
		synchronized (this) {
			if (this.loginRequest != null) {
				this.loginRequest.cancel();
			}
			this.loginRequest = UserService.getInstance().pollQrLogin(getContext(), qrSceneId, new HttpClient.ResponseCallback<LoginResult>() {
				@Override
				public void onResponse(HttpRequest request, HttpResponse response, LoginResult result) {
					// Only success acts; a failed or null result leaves the screen open and starts
					// no new poll here.
					if (ResultUtils.isSuccess(result)) {

						// User status is synced through the application context before the screen
						// finishes with RESULT_OK.
						RalteFenNavigator.syncUserStatus(getApplicationContext());

						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			});
		}
	}

	private synchronized void stopQrPolling() {
		// Exceptions from cancel are swallowed so onStop always completes. loginRequest is kept,
		// which lets onRestart restart the poll.
		try {
			if (loginRequest != null) {
				this.loginRequest.cancel();
			}
		} catch(Exception ex) {
		}
	}

	private String getMobile() {
		return mobileInput.getText().toString();
	}

	private String getPassword() {
		return passwordInput.getText().toString();
	}
	
	public void onCommitClicked(View v){
		showLoading();

		UserService userService = UserService.getInstance();
		userService.login(this, getMobile(), getPassword(), new HttpClient.ResponseCallback<LoginResult>() {
			@Override
			public void onResponse(HttpRequest request, HttpResponse response, LoginResult result) {
				hideLoading();
				// Both failure branches show the same error, and result may be null when the
				// transport failed.
				if(response.isSuccess()) {
					if(result != null && result.isSuccess()) {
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

	public void onForgetClicked(View v) {
		RalteFenNavigator.startPasswordResetForResult(this, requestCode);
	}

	public void onRegistClicked(View v) {
		RalteFenNavigator.startMobileRegisterForResult(this, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed, so a cancelled child screen or an unrelated request code keeps
		// login open.
		if(resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Drawables under the root view are unbound and observers are removed before the base
		// class teardown.
		unbindDrawables(findViewById(AppResources.Id.rootView));
		NotificationCenter.getInstance().removeObserver(this);
		super.onDestroy();
	}

	@Override
	public void onNotification(String notificationName, Object notificationObject) {
		// The observer is removed from all names before finishing, so later notifications no
		// longer reach this screen.
		NotificationCenter.getInstance().removeObserver(this);
		finish();
	}
}
