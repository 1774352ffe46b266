/*
 * Collects an email and password from the login screen, checks them, and runs a LoginTask with
 * them filled into a User. When that task reports success, the screen opens Home and finishes.
 * While the task runs, onPause and onResume switch its active flag, and the activity drops its
 * reference once the task reports back.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class Login  extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<User>{
    /**
     * The running login task, or null when none is running; asyncTaskCompleted compares the sender
     * against it.
     */
    private LoginTask loginTask = null;
    /**
     * One User instance is reused, and validateAndFillUser overwrites its email and password
     * before each run.
     */
    private User user = new User();
       
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.loginActionbar);		
		actionBar.setTitle(R.string.login);
		setHomeAction(actionBar);
		final EditText emailEdit = (EditText)findViewById(R.id.login_email);
    	emailEdit.requestFocus();
		super.onCreate(savedInstanceState);
	}       
    
    public void onClickLogin(View view){
        
    	// When validation fails no task starts, and the toast is the only feedback.
    	if (validateAndFillUser()){
        	// A second tap while a task runs replaces this reference, so the earlier task's
        	// completion is then ignored.
        	loginTask = new LoginTask(this,this);
        	loginTask.setIsActive(true);
        	loginTask.execute(user);
        }
    
    }   
      
	/**
	 * Checks the email first, then the password, and only the first failure is shown: with both
	 * fields empty, only the email message appears.
	 */
	private boolean validateAndFillUser(){
	   boolean result = false;
	   EditText txtEmail = (EditText)findViewById(R.id.login_email);
	   EditText txtPwd = (EditText)findViewById(R.id.login_password);
       String email = txtEmail.getText().toString();
       String password = txtPwd.getText().toString();
       String strValidation = "";

       if (email.length() == 0 || !Utils.isValidEmail(email)){
    	   strValidation = "Please enter a valid email.";
       }else if(password.length() == 0){
    	   strValidation = "Please enter password.";
       }

       // An empty message means both checks passed.
       if ("".equals(strValidation)){
    	   user.setEmail(email);
    	   user.setPassword(password);
    	   result = true;
       }else{
    	   Toast.makeText(this, strValidation, Toast.LENGTH_SHORT).show();
       }
		return result;
       
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, User registeredUser, boolean hasError) {
	    // Completions from any task other than the current one are ignored.
	    if (loginTask == sender){
		   if (!hasError){
			      Intent intent = new Intent(this, Home.class);
	              startActivity(intent);                            
                  finish(); 		   
		   }
		   // Cleared even after an error, so onResume and onPause stop touching it and the next
		   // tap starts a new task.
		   loginTask = null;
	    }
	}	
    
    @Override
    protected void onResume(){
       super.onResume();
	   if (loginTask != null){
		   loginTask.setIsActive(true);		   	   
	   }    	
    }
    
    @Override
    protected void onPause(){
      super.onPause();
	   if (loginTask != null){
		   loginTask.setIsActive(false);		   
	   }
    }          
	
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
       // Opens Home and finishes whatever the request or result code.
       Intent intent = new Intent(this, Home.class);
       startActivity(intent);
       finish();
    }

    /**
     * Goto user registration screen
     */
    public void onJoinNow(View v){
    	Intent intent = new Intent(this, Register.class);    	
    	startActivity(intent);
    	finish();
    }
    

}
