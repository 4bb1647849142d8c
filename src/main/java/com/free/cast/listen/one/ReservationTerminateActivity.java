/*
 * Runs a countdown that closes the whole app: the user toggles one of four preset durations, and
 * Confirm starts a java.util.Timer that takes one second off the remaining time on each tick and
 * calls AppApplication.exit() once it drops below zero. The pending choice (mSelectTime), the
 * length of the running countdown (mTerminateInitTime), the remaining milliseconds
 * (mTerminateTime) and the timer itself are shared between the click handler, the lifecycle
 * callbacks and the timer thread. Closing never finishes the activity; it brings BroadCastActivity
 * to the front, so this instance and its countdown stay alive. onResume then restores the button
 * selection, and onNewIntent refreshes the shown time. The static instance lets other code ask
 * whether a countdown is active.
 */
package com.free.cast.listen.one;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.Timer;
import java.util.TimerTask;

public class ReservationTerminateActivity extends Activity implements View.OnClickListener
{
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no instance
	 * exists.
	 */
	private static ReservationTerminateActivity mInstance = null;
	/**
	 * Durations are in milliseconds; the largest, 3 hours, is 10,800,000, well inside int range.
	 */
	private static final int TERMINATE_RESERVATION_30_MINUTE=60*30*1000;
	private static final int TERMINATE_RESERVATION_1_HOUR=60*60*1000;
	private static final int TERMINATE_RESERVATION_2_HOUR=60*60*2*1000;
	private static final int TERMINATE_RESERVATION_3_HOUR=60*60*3*1000;
	private static final int ONE_SECOND=1000;
	
	private TextView mTimeTextView;
	private ImageButton m30MinImageButton;
	private ImageButton m1HourImageButton;
	private ImageButton m2HourImageButton;
	private ImageButton m3HourImageButton;
	private ImageButton mConfigImageButton;
	private ImageButton mCancelImageButton;
	
	/**
	 * Duration picked on screen but not yet confirmed; 0 means nothing is selected.
	 */
	private int mSelectTime;
	/**
	 * Milliseconds left in the running countdown, written from the timer thread.
	 */
	private int mTerminateTime;
	/**
	 * Length of the countdown started by the last confirm, or 0 when none is running; onResume
	 * reads it to mark a button.
	 */
	private int mTerminateInitTime;
	/**
	 * Non-null only between startTimer and stopTimer, which is what isTerminateTimerActive
	 * reports.
	 */
	private Timer mTimer;

	
	public static ReservationTerminateActivity getInstance()
	{
		return mInstance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mInstance=this;
		try
		{
			LogUtil.d();
			setContentView(R.layout.activity_reservation_terminate);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			mTimeTextView=(TextView)findViewById(R.id.reservation_terminate_time_textview);
			m30MinImageButton=(ImageButton)findViewById(R.id.reservation_terminate_30_min_imagebutton);
			m1HourImageButton=(ImageButton)findViewById(R.id.reservation_terminate_1_hour_imagebutton);
			m2HourImageButton=(ImageButton)findViewById(R.id.reservation_terminate_2_hour_imagebutton);
			m3HourImageButton=(ImageButton)findViewById(R.id.reservation_terminate_3_hour_imagebutton);
			mConfigImageButton=(ImageButton)findViewById(R.id.reservation_terminate_config);
			mCancelImageButton=(ImageButton)findViewById(R.id.reservation_terminate_cancel);
			
			m30MinImageButton.setOnClickListener(this);
			m1HourImageButton.setOnClickListener(this);
			m2HourImageButton.setOnClickListener(this);
			m3HourImageButton.setOnClickListener(this);
			mConfigImageButton.setOnClickListener(this);
			mCancelImageButton.setOnClickListener(this);
			
			// Placeholder shown until a countdown updates the text.
			mTimeTextView.setText("--:--:--");
		}
		catch(Exception e)
		{
			LogUtil.e(e);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		LogUtil.d();
		mInstance=null;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() 
	{
		LogUtil.d();
        super.onResume();
        
        // Only the four exact preset values select a button; 0 (no countdown started) clears them
        // all. The selection is set back to match, so a confirm keeps the running countdown.
        mSelectTime = mTerminateInitTime;
        switch(mTerminateInitTime)
        {
        case TERMINATE_RESERVATION_30_MINUTE:
        	m30MinImageButton.setSelected(true);
        	m1HourImageButton.setSelected(false);
        	m2HourImageButton.setSelected(false);
        	m3HourImageButton.setSelected(false);
        	break;
        case TERMINATE_RESERVATION_1_HOUR:
        	m30MinImageButton.setSelected(false);
            m1HourImageButton.setSelected(true);
            m2HourImageButton.setSelected(false);
            m3HourImageButton.setSelected(false);
        	break;
        case TERMINATE_RESERVATION_2_HOUR:
        	m30MinImageButton.setSelected(false);
            m1HourImageButton.setSelected(false);
            m2HourImageButton.setSelected(true);
            m3HourImageButton.setSelected(false);
        	break;
        case TERMINATE_RESERVATION_3_HOUR:
        	m30MinImageButton.setSelected(false);
            m1HourImageButton.setSelected(false);
            m2HourImageButton.setSelected(false);
            m3HourImageButton.setSelected(true);
        	break;
        default:
        	m30MinImageButton.setSelected(false);
            m1HourImageButton.setSelected(false);
            m2HourImageButton.setSelected(false);
            m3HourImageButton.setSelected(false);
            break;
        }     
	}
	
	@Override
	protected void onPause()
	{
		LogUtil.d();
		super.onPause();
	}
	
	@Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        LogUtil.intent(intent);
        LogUtil.d("selectTime = "+mSelectTime);
        
        // mTerminateTime is the value left by the last tick, so the display catches up right away
        // instead of waiting up to a second for the next posted update.
        if(mSelectTime > 0)
        {
        	mTimeTextView.setText(getTimeFormatString(mTerminateTime));
        }
        else
        {
        	mTimeTextView.setText("--:--:--");
        }
    }
	
	@Override
    public void onBackPressed() 
    {
        LogUtil.d();
        // Back does not finish this activity, so its state and any running timer survive.
        closeActivity();
    }
	
	@Override
	public void onClick(View v) 
	{
		try
		{
			// Each preset button toggles: tapping the selected one again clears every selection
			// and sets mSelectTime to 0, so a following Confirm stops the countdown.
			if(v.equals(m30MinImageButton))
			{
				m30MinImageButton.setSelected(!m30MinImageButton.isSelected());
				m1HourImageButton.setSelected(false);
				m2HourImageButton.setSelected(false);
				m3HourImageButton.setSelected(false);
				if(m30MinImageButton.isSelected())
				{
					mSelectTime=TERMINATE_RESERVATION_30_MINUTE;
				}
				else
				{
					mSelectTime = 0;
				}
			}
			else if(v.equals(m1HourImageButton))
			{
				m30MinImageButton.setSelected(false);
				m1HourImageButton.setSelected(!m1HourImageButton.isSelected());
				m2HourImageButton.setSelected(false);
				m3HourImageButton.setSelected(false);
				if(m1HourImageButton.isSelected())
				{
					mSelectTime=TERMINATE_RESERVATION_1_HOUR;
				}
				else
				{
					mSelectTime = 0;
				}
			}
			else if(v.equals(m2HourImageButton))
			{
				m30MinImageButton.setSelected(false);
				m1HourImageButton.setSelected(false);
				m2HourImageButton.setSelected(!m2HourImageButton.isSelected());
				m3HourImageButton.setSelected(false);
				if(m2HourImageButton.isSelected())
				{
					mSelectTime=TERMINATE_RESERVATION_2_HOUR;
				}
				else
				{
					mSelectTime = 0;
				}
			}
			else if(v.equals(m3HourImageButton))
			{
				m30MinImageButton.setSelected(false);
				m1HourImageButton.setSelected(false);
				m2HourImageButton.setSelected(false);
				m3HourImageButton.setSelected(!m3HourImageButton.isSelected());
				if(m3HourImageButton.isSelected())
				{
					mSelectTime=TERMINATE_RESERVATION_3_HOUR;
				}
				else
				{
					mSelectTime = 0;
				}
			}
			else if(v.equals(mConfigImageButton))
			{
				LogUtil.d("selectTime = "+mSelectTime);
				// Confirm with nothing selected stops a running countdown; with a duration
				// selected it replaces any earlier one.
				if(mSelectTime > 0)
				{
					startTimer();
				}
				else
				{
					stopTimer();
				}
				closeActivity();
			}
			else if(v.equals(mCancelImageButton))
			{
				// While a countdown runs, Cancel leaves it and its time in place, so onResume can
				// still mark its button and select it again.
				if(mTimer == null)
				{
					mSelectTime = 0;
					mTerminateInitTime = 0;
				}
				closeActivity();
			}
		}
		catch(Exception e)
		{
			LogUtil.e(e);
		}
	}
	
	private void closeActivity()
	{
		Intent intent = new Intent(this, BroadCastActivity.class);
		// REORDER_TO_FRONT moves an existing BroadCastActivity instance forward instead of
		// stacking a new one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
	}
	
	private void startTimer()
	{
		// Both values start at the full duration; the timer lowers only mTerminateTime, while
		// mTerminateInitTime keeps the chosen preset for onResume.
		mTerminateInitTime=mSelectTime;
		mTerminateTime = mSelectTime;
		// A countdown already running is cancelled, so only the new one counts down.
		if(mTimer != null)
		{
			mTimer.cancel();
		}
		mTimer = new Timer();
		// Delay 0 and period ONE_SECOND make the first tick run at once. For 30 minutes the first
		// tick shows 00:29:59, and the value first goes below zero on the tick 1800 seconds after
		// start, when the app exits.
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				try
				{
					mTerminateTime-=ONE_SECOND;
					LogUtil.i("selectTime = "+mSelectTime+", terminateTime = "+mTerminateTime);
					// The task runs on the Timer's own thread, so the text change is posted to run
					// on the view's UI thread.
					mTimeTextView.post(new Runnable() 
		  			{
		  				@Override
		  				public void run()
		  				{
		  					try
		  					{
		  						mTimeTextView.setText(getTimeFormatString(mTerminateTime));
		  					}
		  					catch(Exception e)
		  					{
		  						LogUtil.e(e);
		  					}
		  				}
		  			});
					
					// Countdown finished: shut the whole app down
					if(mTerminateTime < 0)
					{
						// stopTimer cancels the Timer from inside its own task, which the Timer
						// API allows; no further ticks run.
						stopTimer();
						AppApplication.exit();
					}
				}
				catch(Exception e)
				{
					LogUtil.e(e);
				}
			}
		}, 0, ONE_SECOND);
	}
	
	/**
	 * Resets state only when a timer exists; if none is running, the fields and the text are left
	 * as they are.
	 */
	private void stopTimer()
	{
		if(mTimer != null)
		{
			mTerminateInitTime = 0;
			mTerminateTime=0;
			mSelectTime=0;
			mTimeTextView.post(new Runnable() 
  			{
  				@Override
  				public void run() 
  				{
  					try
  					{
  						mTimeTextView.setText("--:--:--");
  					}
  					catch(Exception e)
  					{
  						LogUtil.e(e);
  					}
  				}
  			});
			try 
			{
				mTimer.cancel();
				mTimer = null;
			} catch (Exception e) 
			{
				LogUtil.e(e);
			}
		}
	}
	
	/**
	 * Splits milliseconds into hours, minutes and seconds; hours do not wrap. For example
	 * 5,400,000 is 5400 seconds, which gives 0 seconds, 90 % 60 = 30 minutes and 1 hour, so the
	 * result is "01:30:00".
	 */
	public String getTimeFormatString(long time){
		int hour = 0;
		int min = 0;
		int sec = 0;
		
		sec = (int)((time/1000) % 60);
		min = (int)(((time/1000)/60) % 60);
		hour = (int)(((time/1000)/60) / 60);
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(hour == 0 ? "00:" : String.format("%02d:", hour));
		sb.append(String.format("%02d:", min));
		sb.append(String.format("%02d", sec));
		
		return sb.toString();
	}
	
	/**
	 * Lets other code, reached through getInstance, check whether a countdown is running.
	 */
	public boolean isTerminateTimerActive()
	{
		if(mTimer !=null)
		{
			return true;
		}
		return false;
	}
}
