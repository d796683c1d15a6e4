/*
 * Exposes a Titanium module whose JavaScript-callable start and stop methods drive an
 * ExtAudioRecorder that writes to a given file path. start obtains a recorder, makes sure the
 * output file and its parent directories exist, then acts according to the recorder's state. stop
 * tears down whichever recorder start last stored in the shared field.
 */
package ti.andrecoder;

import java.io.File;
import java.io.IOException;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name="Andrecoder", id="ti.andrecoder")
public class AndrecoderModule extends KrollModule {
	private static final String LCAT = "AndrecoderModule";
	
	/**
	 * Set only by start, so stop does nothing while this is still null.
	 */
	ExtAudioRecorder extAudioRecorder;
	
	@Kroll.method
	public void start(String fileName){
		extAudioRecorder = ExtAudioRecorder.getInstanse(false);
		Log.d(LCAT, "fileName :" + fileName );
		Log.d(LCAT, "extAudioRecorder.getState() :" + extAudioRecorder.getState() );
		// Creation failures are only printed, so recording is still attempted on the path.
		File file = new File(fileName);
		if(!file.exists()){
			File parent = file.getParentFile();
			if(parent != null){
				parent.mkdirs();
			}
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Recording begins from INITIALIZING; after ERROR a fresh recorder gets the output file and
		// is prepared and started the same way.
		if(ExtAudioRecorder.State.INITIALIZING == extAudioRecorder.getState()){
			extAudioRecorder.setOutputFile(fileName);
			extAudioRecorder.prepare();
			extAudioRecorder.start();
		}else if(ExtAudioRecorder.State.ERROR == extAudioRecorder.getState()){
			extAudioRecorder.release();
			extAudioRecorder = ExtAudioRecorder.getInstanse(false);
			extAudioRecorder.setOutputFile(fileName);
			extAudioRecorder.prepare();
			extAudioRecorder.start();
		}else{
			// Any other state, such as a recorder already running, makes this call stop and
			// release it instead of recording, so start acts as a toggle.
			extAudioRecorder.stop();
			extAudioRecorder.reset();
			extAudioRecorder.release();
		}
	}
	
	@Kroll.method
	public void stop(){
		Log.d(LCAT, "Stop called ");
		if(extAudioRecorder != null){
			extAudioRecorder.stop();
			extAudioRecorder.reset();
			extAudioRecorder.release();
		}
	}

	@Kroll.onAppCreate
	public static void onAppCreate(TiApplication app){
		Log.d(LCAT, "inside onAppCreate");
	}

}
