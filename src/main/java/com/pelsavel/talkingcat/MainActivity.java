/*
 * Listens on the microphone, records into one file, and once a sound is followed by about 650 ms
 * of silence replays that recording at a higher pitch while a talking animation runs, then starts
 * recording again. Two handler loops drive the cycle: AmplitudeUpdater samples the input level
 * every 50 ms and counts quiet ticks, and ProgressUpdater checks every 100 ms whether enough quiet
 * ticks have built up. Both loops share the recording, quietTicks and stopFlag fields and the
 * single file at fullPath. The dance button plays a bundled sound with its own animation and halts
 * listening for 11 seconds. onStart begins the cycle, and onPause or Back releases the recorder,
 * deletes the file and finishes.
 */
package com.pelsavel.talkingcat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class MainActivity extends Activity {

	/**
	 * Carries both polling loops and the delayed restart after a replay, so clearing it in onPause
	 * cancels all of them at once.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds only the 11-second restart that follows a dance.
	 */
	private Handler animationHandler = new Handler();
	private int animationState=0;
	private int replayCount=0;
	/**
	 * Number of consecutive 50 ms samples at or below the loudness threshold; a loud sample or a
	 * new recording resets it to zero.
	 */
	private int quietTicks=0;
	private MediaRecorder recorder = null;
	/**
	 * Set to 1 by startRecording even when prepare or start failed, and back to 0 once the
	 * recorder is released; both loops act only while it is 1.
	 */
	private int recording=0;
	/**
	 * Any nonzero value makes both polling loops stop rescheduling at their next tick.
	 */
	private int stopFlag=0;
	private MediaPlayer mPlayer;
    private MediaPlayer mediaPlayer;
	private MediaPlayer parrotPlayer;
	private MediaPlayer unusedPlayer;
	private int duration;
	private String peek;
	private SoundPool soundPool;
	public HashMap<Integer, Integer> soundPoolMap;
	private int slot0,slot1,slot2,slot3,slot4,slot5;
	private Boolean loaded;
	private FileDescriptor myfile;
	double readAudio;
	private int[] samples;
	private AnimationDrawable animation;	
	private AnimationDrawable nextAnimation;
	private AnimationDrawable secondAnimation;
	private AnimationDrawable animation4;
	private AnimationDrawable animation5;
	private AnimationDrawable animation6;
	private AnimationDrawable animation7;
	private AudioRecord audioRecord;
	
	private static final String LOG_TAG = null;
	private static final int SRC_QUALITY=0;
	private static final int PRIORITY=1;
	private String fileName;
	/**
	 * The one file that is recorded, replayed and deleted in each listening cycle.
	 */
	private String fullPath;
	private int theamplitude;
	private AudioManager mgr=null;
    private float volume;
    /**
     * Delay in ms before listening resumes after a replay; the sound pool is released 600 ms after
     * it.
     */
    public int playbackTime;
    double volumeLeft=0.5;
    double volumeRight=0.6;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		ImageView img12 = findViewById(R.id.try12);
		img12.setBackgroundResource(R.drawable.donext_animation);
		nextAnimation = (AnimationDrawable)img12.getBackground();
		
		fileName = "/f.mp4";
		File path = null;
		String state = Environment.getExternalStorageState();
		
		// Uses the external storage root when it is mounted and the app's private files directory
		// otherwise; in both cases "/f.mp4" is appended.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		  path = Environment.getExternalStorageDirectory();
		}else{
		  path = this.getBaseContext().getFilesDir();
		}
		fullPath=path.getAbsolutePath() +fileName;		
		// The talking animation stays hidden until startanimate shows it for a replay.
		img12.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Hides the listening and talking views, plays the bundled sound from a fresh player, shows
	 * the dance animation and schedules the restart of listening.
	 */
	public void Tickle() {
		ImageView image = findViewById(R.id.try12);
		image.setVisibility(View.INVISIBLE);
		image = findViewById(R.id.try13);
		image.setVisibility(View.INVISIBLE);
		// Both polling loops see stopFlag at their next tick and stop rescheduling. The recorder
		// keeps running until startRecording() in resumeAfterDance releases it.
		stopFlag=1;
		initPlayer();
		parrotPlayer.start();
		ImageView imageTicklecat = findViewById(R.id.try11);
		imageTicklecat.setVisibility(View.VISIBLE);
		imageTicklecat.setBackgroundResource(R.drawable.second_animation);
		secondAnimation = (AnimationDrawable)imageTicklecat.getBackground();
		secondAnimation.start();		
		resumeAfterDance();
	}
	
	/**
	 * Builds a new SoundPool on each call and plays the sample only once its asynchronous load
	 * completes; the pool is released after playbackTime + 600 ms, for example 2500 + 600 = 3100
	 * ms.
	 */
	public void playPitched(){
		replayCount++;
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        volume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, SRC_QUALITY);

        soundPoolMap  = new HashMap<Integer, Integer>();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        	@Override
        	public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                loaded = true;
                // play the recording back at a higher pitch
                soundPool.play(sampleId, 1.0f, 1.0f, PRIORITY, 0,1.4f);
            }
        });
        // The map stores the sample id returned by load under the key PRIORITY.
        soundPoolMap.put(PRIORITY, soundPool.load(fullPath,PRIORITY));
		new Handler().postDelayed(new Runnable() {
             public void run() {
                 soundPool.release();
            }
        }, playbackTime+600);
	
	}
	
	public void doDance(View v){
		Tickle();
	}
	
	/**
	 * Calling stop before start makes the talking animation begin again at its first frame, even
	 * if it was still running.
	 */
	public void startanimate(){
		ImageView image = findViewById(R.id.try13);
		image.setVisibility(View.INVISIBLE);
		
		image = findViewById(R.id.try12);
		image.setVisibility(View.VISIBLE);
		nextAnimation.stop();
		nextAnimation.start();
	}
	
	// After a stretch of silence, stop recording and replay what was recorded
	public void replayAfterSilence() {
		if (recording==1){
			// AmplitudeUpdater adds one quiet tick every 50 ms, so more than 12 means at least 13
			// quiet samples, about 650 ms of silence.
			if (quietTicks>12){
				
				// When stop throws, the file is deleted; opening it then fails and leaves
				// inputStream null, so setDataSource's NullPointerException is swallowed, prepare
				// throws, and the catch below restarts recording.
				try {
					recorder.stop();
				} catch (Exception e) {			
					Log.e(LOG_TAG, "err0");
					File f0 = new File(fullPath);					
					if (f0.exists()) f0.delete();
					
				}		            
				try {
					recorder.release();
				} catch (Exception e) {
					Log.e(LOG_TAG, "err1");
				}
				// The loops keep ticking but do nothing until startRecording sets this back to 1.
				recording=0;
				File f = new File(fullPath);
				// Makes the file readable by every user, not only the owner.
				f.setReadable(true,false);
				
				FileInputStream inputStream = null;
				try {
					inputStream = new FileInputStream(f);
				} catch (Exception e3) {
					e3.printStackTrace();
				}
				// This player only measures the length of the recording; onPrepared releases it,
				// and the actual playback goes through playPitched.
				MediaPlayer myPlayer = new MediaPlayer();
				myPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        myPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {				

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					try{
						duration = mediaPlayer.getDuration();
					}catch(IllegalArgumentException e){
						e.printStackTrace();
						Log.e(LOG_TAG, "err10");
					}
					mediaPlayer.release();
					// Recordings of 1000 ms or less are dropped and listening starts over. Longer
					// ones play back; for example, a 3000 ms recording gives playbackTime = 2500 ms,
					// while playback at rate 1.4 lasts about 2143 ms.
					if (duration>1000){
						// Trims 500 ms from the measured length so that listening resumes a little
						// before the recording's nominal end.
						playbackTime=duration-500;
						playPitched();
						startanimate();
						resumeAfterPlayback();
					}else{
						startRecording();
						quietTicks=0;
					}
				}
		        });

		        Log.e(LOG_TAG, fullPath);
		        try {
					myPlayer.setDataSource(inputStream.getFD());
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "err2");
				} catch (SecurityException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "err3");					
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "err4");
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "err5");
				} catch (NullPointerException e) {
				}
		
				try {					
					myPlayer.prepare();				
				} catch (Exception e) {
					myPlayer.release();
					startRecording();
					quietTicks = 0;
				}
				try {
					inputStream.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

			}
		}

	}	

	/**
	 * After playbackTime ms, deletes the replayed file, hides the talking view, shows the
	 * listening view and starts a new recording.
	 */
	public void resumeAfterPlayback(){
		handler.postDelayed(new Runnable() {
        @Override
        public void run() {
        		
 
        	File f0 = new File(fullPath);
			
			if (f0.exists()) f0.delete();			
			nextAnimation.stop();
			ImageView image = findViewById(R.id.try12);
			image.setVisibility(View.INVISIBLE);
			image = findViewById(R.id.try13);
			image.setVisibility(View.VISIBLE);
			startRecording();
        }
		}, playbackTime);
	}
	

	/**
	 * Checks for silence right away and then posts one follow-up; the chain ends at the first tick
	 * that finds stopFlag set.
	 */
	public void ProgressUpdater(){
		
		replayAfterSilence();

		// re-run every 100 ms until stopped
		Runnable notification = new Runnable() {
			public void run() {
				if (stopFlag==0){
					ProgressUpdater();
				}
			}
		};

		handler.postDelayed(notification, 100);		
	}	
	
	/**
	 * Each run posts at most one follow-up, so the sampling chain stops at the first tick after
	 * stopFlag is set.
	 */
	public void AmplitudeUpdater(){

		// sample the input level every 50 ms and count quiet ticks
		Runnable notification = new Runnable() {
			public void run() {
				double ampl2 = 0;
				if (recording==1){
					try {
						// Natural log scale: a peak of 27000 gives 20·ln(10) ≈ 46 and counts as
						// loud. Exceeding 20 needs a peak above 2700·e ≈ 7339, and a peak of 0
						// gives negative infinity, which counts as quiet.
						ampl2 = 20*Math.log(recorder.getMaxAmplitude()/2700.0);
					} catch (Exception e) {
						// The recorder didn't start; the tick counts as quiet.
						Log.e(LOG_TAG, "getMaxAmplitude() failed");
					}

					if (ampl2>20){
						quietTicks=0;
					}else{
						quietTicks++;
					}
				}
				if (stopFlag==0){
					AmplitudeUpdater();
				}
			}
		};

		handler.postDelayed(notification, 50);		
	}			
	
	/**
	 * Releases any previous recorder and deletes the old file before setting up an MPEG-4 file
	 * with AMR-WB audio from the microphone.
	 */
	public void startRecording(){
		if (recorder!=null){
			try{
				recorder.release();
			}catch (Exception e){
				
			}
		}
		File f0 = new File(fullPath);					
		if (f0.exists()) f0.delete();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {				
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					Log.e(LOG_TAG, "MEDIA_RECORDER_INFO_MAX_DURATION");
					
				}else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
					Log.e(LOG_TAG, "MEDIA_RECORDER_INFO_MAX_FILESIZE");
				}else{
					Log.e(LOG_TAG, ""+what);
				}
			}
		});
		recorder.setOutputFile(fullPath);
		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e(LOG_TAG, "prepare() failed");
		}
		try {			
            recorder.start();            
		}catch(Exception l1){
			 Log.e(LOG_TAG, "start() failed");
		}	
		recording=1;
		// Clears the length measured for the previous recording.
		duration=0;		
		quietTicks=0;
	}
	
	
	@Override
	public void onBackPressed() {
		if (recording==1){
			try {
				recorder.stop();				
			} catch (Exception e) {			
				
				
			}
			try {
				recorder.release();
			} catch (Exception e) {
			}
			recording=0;
		}
		stopFlag=1;
		nextAnimation.stop();
		File f0 = new File(fullPath);
		
		if (f0.exists()) f0.delete();
		finish();
	}	
	

	
	/**
	 * Stops and releases the recorder only while a recording is running; exceptions from either
	 * call are ignored.
	 */
	public void stopr2(){
		
		if (recording==1){
			try {
				recorder.stop();				
			} catch (Exception e) {			
				
				
			}
			try {
				recorder.release();
			} catch (Exception e) {
			}
			recording=0;
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		if (recording==1){		
			try {
				recorder.release();
			} catch (Exception e) {
			}	
			recording=0;
		}
		try {
			if (parrotPlayer.isPlaying()){
				parrotPlayer.release();
			}
		
			
		} catch (Exception e) {
   	         e.printStackTrace();
   	    }
		nextAnimation.stop();
		stopFlag=1;
		// Drop the pending restarts after a replay or a dance, so that listening stays off.
		handler.removeCallbacksAndMessages(null);
		animationHandler.removeCallbacksAndMessages(null);
		File f0 = new File(fullPath);
		
		if (f0.exists()) f0.delete();
		finish();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		stopFlag = 0;
		startRecording();
		ProgressUpdater();
		AmplitudeUpdater();

		AdView adView = this.findViewById(R.id.adViewMain);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}
	
	/**
	 * Same steps as stopr2: stop, then release, and only while recording.
	 */
	public void recordstop(){
		if (recording==1){
			try {
				recorder.stop();				
			} catch (Exception e) {			
				
			}
			
			try {
				recorder.release();
			} catch (Exception e) {
			}
			recording=0;
		}
	}
	
	/**
	 * After 11 seconds, clears stopFlag and replayCount, shows only the listening view, and
	 * restarts recording and both loops.
	 */
	public void resumeAfterDance(){
		// A new tap of Dance restarts the 11 seconds rather than adding a second restart.
		animationHandler.removeCallbacksAndMessages(null);
		animationHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
        		stopFlag=0;	
				replayCount=0;
        		ImageView image = findViewById(R.id.try12);
    			image.setVisibility(View.INVISIBLE);

    			image = findViewById(R.id.try11);
    			image.setVisibility(View.INVISIBLE);

    			image = findViewById(R.id.try13);
    			image.setVisibility(View.VISIBLE);
        		startRecording();
        		ProgressUpdater();
        		AmplitudeUpdater();
        }
		}, 11000);
	}
	
	/**
	 * Releases the previous player so that repeated taps never leave two players holding the
	 * sound; create returns a player that is already prepared.
	 */
	public void initPlayer(){
		if (parrotPlayer!=null) parrotPlayer.release();
		parrotPlayer = MediaPlayer.create(this, R.raw.parrot);			
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	/**
	 * Opens this app's store listing, built from its package name, with a view intent.
	 */
	public void rateApp(View v) {
		Uri uri = Uri.parse("market://details?id=" + v.getContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		v.getContext().startActivity(goToMarket);
	}	
}
