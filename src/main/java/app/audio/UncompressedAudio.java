/*
 * Records 16-bit mono PCM at 44100 Hz from the microphone, writing one numbered segment file per
 * take, and on stop joins the segments in order into filePath, with a 44-byte WAV header first
 * when outputFormat is 3. Repeated startRecording calls toggle takes, while startPlaying toggles
 * among start, pause and resume. Capture, playback and saving each run on a worker thread that
 * shares the recording, playing and stream fields with the calling thread. Results reach the
 * listener through handlers that initHandlers creates, and startRecording and startPlaying call it
 * before anything else. updateProgress repeats each second to show elapsed time or percent played.
 */
package app.audio;

import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import app.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/*
This subclass of AudioController handles both .wav and .pcm files by
providing a multi-segment record and playback mechanism.
*/
public class UncompressedAudio extends AudioController {
	/**
	 * Created once in the constructor and used by every take; release stops it, frees it and sets
	 * it to null.
	 */
	AudioRecord mAudioRecord;
	AudioTrack audioTrack;
	boolean saving;
	/**
	 * mRecorded holds the milliseconds of finished takes; updateProgress adds the current take's
	 * time to it.
	 */
	private long mDuration = 0, mRecorded = 0;	
	/**
	 * During playback mOffset is the number of 16-bit samples in the file and marks 100 percent.
	 */
	private int 
		mOffset = 0, 
		mCounter=0, 
		bytesRead, 
		bytesWritten, 
		mBufferSize = 0;
	private int segmentNum;
	private String baseName;
	private String filename;
	/**
	 * Segment paths in recording order; stop copies them in this order.
	 */
	private ArrayList<String> files;
	private String directory;
	/**
	 * Opened by startPlaying, read by PlaybackThread, and closed and set to null by it at end of
	 * file; an open stream is kept across pause so resume continues from the same byte.
	 */
	protected DataInputStream stream = null;
	protected int buffSize;
	protected Handler completionHandler, errorHandler, saveHandler;
	protected Runnable completionTask, errorTask, saveTask;
	
	private String errorMessage = null;
	private Thread takeThread;
  
	/**
	 * The record buffer uses the minimum size for 44100 Hz mono 16-bit, and the take thread reads
	 * chunks of that same size.
	 */
	public UncompressedAudio(AudioListener listener, String fileName, int format, String dataDirectory) {
		super(listener, fileName, format);
		directory = dataDirectory;
		mBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
	}

	/**
	 * Each resumed take goes to its own numbered file; stop joins every entry of files in list
	 * order, so the order of adds is the order of audio.
	 */
	private void nextSegment() {		
		// Example: startNewRecording names segment _0, so the first resumed take becomes _1 and
		// the next _2.
		segmentNum++;
		// format 3 is WAV
		filename = outputFormat == 3 ? baseName + "_" + new Integer(segmentNum).toString() + ".wav" 
				: baseName + "_" + new Integer(segmentNum).toString() + ".pcm" ;
		files.add(filename);
	}
	
	/**
	 * Resets the shown time, the recorded total and the segment list, and builds the base name
	 * from "MyRec" plus the current epoch milliseconds, so the first segment gets the suffix _0.
	 */
	private void startNewRecording() {
		files = new ArrayList<String>();
		String time = timeFormat.format(0);
		listener.setTime(time);
		elapsedMillis = mRecorded = 0;
		Long tstamp = (new Date()).getTime();
		String s = tstamp.toString();
		segmentNum = 0;
		baseName = (directory == null ? "" : directory+"/") + "MyRec" + s;
		filename = outputFormat == 3 ? baseName + "_" + new Integer(segmentNum).toString() + ".wav" 
				: baseName + "_" + new Integer(segmentNum).toString() + ".pcm" ;
		files.add(filename);			
	}	
	
	/**
	 * Takes its own runnable and reposts it every 1000 ms while recording or playing. It stops
	 * when neither flag is set, or when the playback head reaches mOffset, and then posts
	 * completion instead. Exceptions end the loop silently.
	 */
	public void updateProgress(Runnable task) {
		try {
			if (recording) {
				// Example: a take started 5000 ms ago after 12000 ms of earlier takes shows 17000
				// ms.
				long duration = (new Date()).getTime()-startTime + mRecorded;
				String s = timeFormat.format(new Date(duration));
				listener.setTime(s);
			} else if (playing) {												
				// The head position counts frames, and one mono 16-bit frame is one sample, so it
				// compares directly with mOffset; 22050 of 44100 gives 50.
				int pos = audioTrack.getPlaybackHeadPosition();
				int p = (int) (((double) pos/(double) mOffset) * 100);
				listener.setProgress(p);
				if (pos < mOffset) {
					mCounter++;
				} else {
					if (completionHandler != null && completionTask != null) completionHandler.post(completionTask);
					return;
				}
			} else return;
			handler.postDelayed(task, 1000);
		} catch (Exception e) {}		
	}	
	
	@Override
	public void doRecord(boolean newRecording) {
		// The segment name is set here before the thread starts, and the thread opens whatever
		// filename holds when it runs.
		try {
			if (newRecording) startNewRecording();
			else nextSegment();
			recording=true;
			loaded=false;

			listener.showStatus("Live Recording...", Color.RED);
			listener.setRecordButtonState(1);
			listener.setPlayButtonState(2);
			// Kept in takeThread so stop can wait for this take's file to be complete.
			Thread t = takeThread = new Thread(new Runnable() {
				public void run() {
					FileOutputStream fos = null;
					DataOutputStream dos = null;
					int read = 0;					
					try {
						fos = new FileOutputStream(filename);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						dos = new DataOutputStream(bos);
						byte[] buffer = new byte[mBufferSize];					
						mAudioRecord.startRecording();
						// startTime is set after capture begins, so the shown time and mRecorded
						// measure from the first read.
						startTime = (new Date()).getTime();
						// Needs handler and updateTask from initHandlers; startRecording calls
						// initHandlers before it reaches doRecord.
						handler.postDelayed(updateTask, 0);
						// recording is cleared from other threads (startRecording, stop), and
						// that ends this loop; the bytes read after that are still written out.
						while (recording) {
							read = mAudioRecord.read(buffer, 0, buffer.length);
							if ( read > 0) {							
								dos.write(buffer, 0, read);
							}
						}					
						DebugLog.log("MVR", "doRecord after while");
						if (mAudioRecord != null) {
							DebugLog.log("MVR", "doRecord mAudioRecord != null");
							if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
								DebugLog.log("MVR", "doRecord mAudioRecord calling stop");
								mAudioRecord.stop();
								DebugLog.log("MVR", "doRecord mAudioRecord after calling stop");
								// mRecorded adds up every segment so far, for the time shown in later ones.
								mRecorded += (new Date()).getTime()- startTime;
							}						
						}
						dos.close();
					} catch (Exception e) {
						// A failed take still closes its file and posts both error and completion.
						if (dos != null) try { dos.close(); } catch (Exception e1) {}
						errorMessage = "UnCompressedAudio : inner catch : doRecord() : An error occurred. " + e.getClass().getName() + " " + e.getMessage();
						if (errorHandler != null && errorTask != null) errorHandler.post(errorTask);
						if (completionHandler != null && completionTask != null) completionHandler.post(completionTask);
					}
				}
			});
			t.start();
		} catch (Exception e) {
			listener.onStopped();
			DebugLog.log("MVR", "UnCompressedAudio : doRecord() outer catch : An error occurred. " + e.getClass().getName() + " " + e.getMessage());
		}
	}
	
	@Override
	public void release() {		
		// Pending tasks are removed first, so no update, error or save callback reaches the
		// listener after release.
		cancelUpdates();
		if (audioTrack != null) {
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				audioTrack.stop();
				audioTrack.flush();
			}
			audioTrack.release();
			audioTrack = null;
		}
		
		if (mAudioRecord != null) {
			if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED){				
				mAudioRecord.stop();				
			}
			mAudioRecord.release();
			mAudioRecord = null;
		}		
	}
	
	@Override
	public void cancelUpdates() {
		// Removes queued callbacks and then drops every handler and task, so initHandlers must run
		// again before updates can be posted.
		if (handler != null) handler.removeCallbacks(updateTask);
		if (errorHandler != null) errorHandler.removeCallbacks(errorTask);
		if (completionHandler != null) completionHandler.removeCallbacks(completionTask);
		if (saveHandler != null) saveHandler.removeCallbacks(saveTask);
		handler = null;
		updateTask = null;
		errorHandler = null;
		errorTask = null;
		completionHandler = null;
		completionTask = null;
		saveHandler = null;
		saveTask = null;
	}
	
	@Override
	public void startPlaying() {
		// Without a path nothing changes, and the method also does nothing while a take is
		// recording.
		if (filePath == null) {
			DebugLog.log("MVR", "UncompressedAudio : startPlaying() : mFullFilename is null");
			return;
		}
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {		 
			if (!recording) {
				initHandlers();
				listener.setButtonsEnabled(true);
				// Three cases: while playing it pauses, while idle it starts from the beginning,
				// and while paused it resumes.
				if (playing) {
					playing = false;
					paused = true;					
					audioTrack.flush();
					audioTrack.pause();
					listener.setPlayButtonState(0);					
				} else if (!paused) {
					File f = new File(filePath);
					playing = true;
					paused = false;
					listener.setProgress(0);
					listener.setPlayButtonState(1);					
					listener.setRecordButtonState(2);
					int dot = filePath.lastIndexOf(".");
					if (dot != -1) {
						String ext = filePath.substring(dot);
						// Example: an 88244-byte .wav gives (88244 - 44) / 2 = 44100 samples,
						// while a .pcm of the same size gives 44122.
						mOffset = (ext.endsWith(".wav") || ext.endsWith(".wav".toUpperCase()) ? ((int) f.length() - 44)/2 : (int) f.length()/2);
					}
					// A file with no samples, such as an empty .pcm, starts no track, timer or
					// thread.
					if (mOffset > 0) {
						// Example: 44100 samples / 44100 Hz * 1000 = 1000 ms, shown as the total
						// time.
						mDuration = (long) (((double) mOffset/(double) 44100 )* 1000);						
						mCounter = 0;
						String s = timeFormat.format(new Date(mDuration));
						listener.setTime(s);
						handler.postDelayed(updateTask, 1000);
						bytesRead = bytesWritten = 0;						
						buffSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
						// The streaming track gets four times its minimum buffer.
						audioTrack =  new AudioTrack(AudioManager.STREAM_MUSIC, 44100,				                		
				                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 
				                buffSize * 4, AudioTrack.MODE_STREAM);
						audioTrack.play();					
						fis = new FileInputStream(f);
				        bis = new BufferedInputStream(fis);
				        stream = new DataInputStream(bis);
				        // A .wav file's 44 header bytes are skipped so that only samples are played.
				        if (filePath.endsWith(".wav") || filePath.endsWith(".WAV")) stream.skipBytes(44);						        
				        (new PlaybackThread()).start();
					}					
				} else {
					playing = true;
					paused = false;	
					// Resume reuses the stream that is already open and the current track; a new
					// PlaybackThread takes over after the old one left its loop when playing was
					// set false.
					audioTrack.play();					
					(new PlaybackThread()).start();					
					listener.setPlayButtonState(1);
					handler.postDelayed(updateTask, 1000);
				}				
			}
		} catch (Exception e) {
			listener.onStopped();
			DebugLog.log("MVR", "UnCompressedAudio : startPlaying.  An error occurred. " + e.getMessage());
		}
	}
	
	@Override
	public void startRecording() {
		try {
			// Recording is refused while playback is active or paused.
			if (playing || paused) return;		
			initHandlers();
			listener.setButtonsEnabled(false);
			if (recording) {
				// Clearing recording ends the take loop; loaded then makes the next call record a
				// new segment and lets stop save the takes.
				recording = false;
				loaded = true;
				listener.setRecordButtonState(0);
				listener.showStatus("", 0);
			} else if (!loaded) {
				// When no take exists yet, an existing file at filePath is offered for playback
				// instead of being recorded over.
				File f = new File(filePath);
				if (f.exists())
					listener.onPlaybackReady();
				else
					doRecord(true);				
			} else {				
				doRecord(false);
			}
		}catch (Exception e) {
			listener.onStopped();
			DebugLog.log("MVR", "UnCompressedAudio : startRecording() : An error occurred. " + e.getMessage());
		}
	}
	
	
	/**
	 * Copies the open stream to the track in 1024-byte chunks while playing is set; in stream mode
	 * write blocks until the bytes are queued, which paces the loop. Pausing clears playing, so
	 * the thread leaves its loop and keeps the stream open.
	 */
	private class PlaybackThread extends Thread {
		public PlaybackThread() {}
			
		public void run() {
				int b = 1024;
				byte[] audio = new byte[b];
				int read;
				try {
					// keeps polling while playing, even when no stream is open
					while(playing) {
						if (stream != null) {
							read = stream.read(audio, 0, audio.length);
							if (read != -1) {
								bytesRead+=read;
								audioTrack.flush();								
								int written = audioTrack.write(audio, 0, read);								
								bytesWritten+=written;								
							} else {
								// At end of file the stream is closed and nulled, which makes a
								// later resume loop with no data.
								stream.close();
								stream = null;
								if (completionHandler != null && completionTask != null) completionHandler.post(completionTask);
								return;
							}
						}
					}
				} catch (Exception e) {
					try {
					errorMessage = new String("An error occurred during playback. " + e.getMessage());				
					if (errorHandler != null && errorTask != null) errorHandler.post(errorTask);						
					if (completionHandler != null && completionTask != null) completionHandler.post(completionTask);
					} catch (Exception e1) {
						errorMessage = "UnCompressedAudio : playbackThread.  An error occurred. " + e1.getMessage();
						if (errorHandler != null && errorTask != null) errorHandler.post(errorTask);						
						if (completionHandler != null && completionTask != null) completionHandler.post(completionTask);
					}
				}
		}
	}
	
	@Override
	public void stop() {
		try {
			// While recording, or once a take has ended, stop saves; during playback or pause it
			// only tells the listener, and only if a track exists.
			if (recording || loaded) {
				listener.showStatus("Saving recording", Color.WHITE);				
				listener.setPlayButtonState(2);
				listener.setRecordButtonState(2);
				Thread t = new Thread() {
					public void run() {					
						try {
							if (mAudioRecord != null) {
								// Clearing recording ends the take thread's loop before the join
								// below.
								recording = false;						
								if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
									DebugLog.log("MVR", "stop Calling mAudioRecord.stop");
									mAudioRecord.stop();
									DebugLog.log("MVR", "stop after mAudioRecord.stop");
								}
							}
							// The take's thread writes and closes its segment file before it is copied.
							if (takeThread != null) takeThread.join();
											
							saving = true;												
							// The first pass joins the segments into temp.pcm and deletes each
							// segment once it is copied. The second pass copies temp.pcm into
							// filePath and deletes temp.pcm. Segments hold only raw samples,
							// because the take thread writes no header, so joining them raw keeps
							// one continuous sample stream.
							if (files.size() > 0) {
								String tempFile = directory == null ? "temp" + ".pcm" : directory+"/temp" + ".pcm";
								FileOutputStream fos = new FileOutputStream(tempFile);
								BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
								for (String s : files) {
									FileInputStream fis = new FileInputStream(s);
									BufferedInputStream bis = new BufferedInputStream(fis);
									byte[] audio = new byte[8192];
									while (true) {
										int read = bis.read(audio, 0, 8192);
										if (read == -1) {
											bis.close();
											File f = new File(s);
											if (f.exists()) f.delete();											
											break;
										}																				
										bos.write(audio, 0, read);
									}
								}
								
								bos.close();										
								fos = new FileOutputStream(filePath);							
								bos = new BufferedOutputStream(fos, 8192);							
								File f = new File(tempFile);
								// format 3 is WAV
								if (outputFormat == 3) {
									// The header's data length is the joined size; for example
									// 441000 bytes, which is 5 s of audio, gives a RIFF size of
									// 441036.
									WaveHeader header = new WaveHeader(
									  (short)1,
									  (short)1,//channels
									  44100,//sample rate
									  (short)16,  
									  (int)f.length());
									header.writeHeader(bos);
								}
								FileInputStream fis = new FileInputStream(tempFile);
								BufferedInputStream bis = new BufferedInputStream(fis);							
								byte[] audio = new byte[8192];
								while (true) {
									int read = bis.read(audio, 0, 8192);
									if (read == -1) {
										bis.close();
										bos.close();
										f.delete();
										break;
									}																			
									bos.write(audio, 0, read);
								}
								
														
							} else {
								DebugLog.log("MVR", "no temp files found");
							}
							// The save task runs only when the try block completes. The finally
							// block then posts completion whether or not an error came first.
							saveHandler.post(saveTask);
						} catch (Exception e) {
							errorMessage = String.valueOf(e.getMessage());
							if (errorHandler != null && errorTask != null) errorHandler.post(errorTask);
						} finally {
							// saving is cleared and completion is posted after either a finished
							// save or an error.
							saving = false;
							if (completionHandler != null && completionTask != null) completionHandler.post(completionTask);							
						}
					}
				};
				t.start();						
			} else if (playing || paused) {					
				if (audioTrack != null) {
					listener.onStopped();										
				}			
			}
		} catch (Exception e) {
			DebugLog.log("MVR", "UnCompressedAudio : stop() : An error occurred.  " + e.getMessage());
		}
	}
	
	public void initHandlers() {
		// new Handler() binds to the calling thread's Looper, so all four tasks, and thus the
		// listener callbacks, run on the thread that called startRecording or startPlaying.
		handler = new Handler();
		updateTask = new Runnable() {			
			@Override
			public void run() {
				 // Passing itself lets updateProgress repost this same runnable, which
				 // cancelUpdates can then remove.
				 updateProgress(this);
			}		
		};
		errorHandler = new Handler();
		errorTask = new Runnable() {
			@Override
			public void run() {				
				// errorMessage is read when the task runs, so it shows the latest message set by a
				// worker thread.
				listener.showMessage(errorMessage);				
			}
			
		};
		completionHandler = new Handler();
		completionTask = new Runnable() {
			@Override
			public void run() {				
				listener.onStopped();				
			}			
		};
		saveHandler = new Handler();
		saveTask = new Runnable() {
			@Override
			public void run() {				
				// Reports filePath as ready once the joined file has been fully written.
				listener.onFileReady(filePath, true);				
			}			
		};			
	}  
  
}
