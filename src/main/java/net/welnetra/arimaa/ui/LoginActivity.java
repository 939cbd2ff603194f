package net.welnetra.arimaa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import net.welnetra.arimaa.GameroomClient;
import net.welnetra.arimaa.R;
import net.welnetra.arimaa.utils.Preferences;

/*
 * Activity for logging in to internet gameroom. On success, starts the
 * gameroom activity with the login.
 */
public class LoginActivity
	extends Activity
{
	/*
	 * Basic data:
	 */
	public final Handler uiHandler; // handler for posting to ui thread
	
	private EditText usernameText;
	private EditText passwordText;
	private Button loginButton;
	private ProgressBar progressBar;
	
	private static final int ERROR_DIALOG = 0;
	private String errorString;
	
	
	/*
	 * Methods
	 */
	public LoginActivity() {
		uiHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		this.usernameText = (EditText)this.findViewById(R.id.loginUsernameText);
		this.usernameText.getText().clear();
		// The username saved in onDestroy is filled in again here.
		this.usernameText.getText().append(Preferences.Login.getString(this,"username",""));
		this.passwordText = (EditText)this.findViewById(R.id.loginPasswordText);
		this.loginButton = (Button)this.findViewById(R.id.loginButton);
		this.progressBar = (ProgressBar)this.findViewById(R.id.loginProgressBar);
	}
	
	@Override
	public void onDestroy() {
		Preferences.Login.setString(this,"username",this.usernameText.getText().toString());
		super.onDestroy();
	}
	
	/*
	 * Log in to gameroom
	 */
	public void onClick(View target) {
		if (target.getId() == R.id.loginButton) {
			// Disable login button until login is complete:
			this.loginButton.setEnabled(false);
			
			// Show loading spinner (since otherwise app would appear
			// to freeze)
			this.progressBar.setVisibility(View.VISIBLE);
			
			// variables that thread needs to access
			final String username = this.usernameText.getText().toString();
			// The password is only used for this one login and is never stored.
			final String password = this.passwordText.getText().toString();
			final Activity activity = this;
			
			// get login from server. do this in new thread so GUI continues
			// to respond to events, e.g., re-display, etc.
			new Thread() {
				public void run() {
					// these results will initialized by try block
					final GameroomClient.Login login;
					
					// Do login:
					try {
						// The network login runs on this thread, not the ui thread.
						login = GameroomClient.login(username,password);
						
						final Intent myIntent = new Intent(activity,GameroomActivity.class);
						myIntent.putExtra("login",login); // pass login to gameroom activity
						
						// On success the next activity starts from this thread; the login is
						// passed in the "login" extra, which GameroomActivity reads.
						activity.startActivity(myIntent);
						
						// login was successful, so finish this activity
						activity.finish();
						
						return; // activity no longer needed
					} catch (final Exception e) {
						// login error
						
						uiHandler.post(new Runnable() { public void run() {
							// On failure the button and spinner are reset on the ui thread, so the
							// user can try again.
							progressBar.setVisibility(View.INVISIBLE);
							loginButton.setEnabled(true);
							errorString = e.toString();
							showDialog(ERROR_DIALOG,true);
						}});
					}
				}
			}.start();
		}
	}
	
	/*
	 * Show dialog
	 * 
	 * @param id id of dialog to show
	 * @param overwrite if true, overwrite existing dialog
	 */
	public void showDialog(int id, boolean overwrite) {
		// The error dialog is made again each time, so it shows the new errorString and not the
		// text it was first built with.
		if (overwrite)
			this.removeDialog(id);
		
		this.showDialog(id);
	}
	
	/*
	 * Create dialog
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        
        switch(id) {
        case ERROR_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(this.errorString);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
        	break;
       default:
        	break;
        }
        return dialog;
    }
}
