package net.ixralix.mobkiosk.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import net.ixralix.mobkiosk.R;

/**
 * Registers itself as the Print button's click listener, so clicks arrive in onClick above.
 */
public class Print extends Activity implements View.OnClickListener {
   Button printButton;

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printhardware);
        printButton = (Button)findViewById(R.id.Print);
        printButton.setOnClickListener(this);
    }

	 /**
	  * Each lifecycle callback here only logs under the tag "Print". This lets the call order be
	  * traced in the log.
	  */
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        Log.d("Print", "onDestroy");
	    }
	    @Override
	    protected void onPause() {
	        super.onPause();
	        Log.d("Print", "onPause");
	    }
	    /** Called when the activity will start interacting with the user. */
	    @Override
	    protected void onResume() {
	        super.onResume();
	        Log.d("Print", "onResume");
	    }
	    /** Called when the activity is becoming visible to the user. */
	    @Override
	    protected void onStart() {
	        super.onStart();
	        Log.d("Print", "onStart");
	    }
	    /** Called when the activity is no longer visible to the user, because another activity has been resumed and is covering this one. */
	    @Override
	    protected void onStop() {
	        super.onStop();
	        Log.d("Print", "onStop");
	    }
	    @Override
	    protected void onRestart() {
	        super.onRestart();
	        Log.d("Print", "onRestart");
	    }

}
