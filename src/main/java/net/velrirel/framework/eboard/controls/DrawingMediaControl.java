package net.velrirel.framework.eboard.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.controls.DrawingRecordIcon;
import net.velrirel.framework.controls.ShapeButton;

/**
 * Every method here has a fixed result and no side effect. Setters and actions do nothing, and
 * changes are never recorded. Callers get true from readiness, playing and changed queries, 0 for
 * positions, durations and estimates, and false from the select actions.
 */
public class DrawingMediaControl extends LinearLayout {
  public DrawingMediaControl(Context context) {
    super(context);
  }
  public DrawingMediaControl(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  /**
   * Always true, so callers treat the media as changed, ready and playing.
   */
  public boolean IsChanged() {
    return true;
  }
  public boolean IsMediaReady() {
    return true;
  }
  public boolean IsPlaying() {
    return true;
  }
  public int Pause() {
    return 0;
  }
  public void Resume(int argMedia, int argDualMedia) {
  }
  public void Rotate(int argRotation, int argPageState) {      
  }
  public void changeAudioFilename(String filename, boolean bDraw) {
  }
  public void changeMediaFilename(String filename, boolean bDraw) {
  }  
  public void closePlay() {
  }
  public boolean deleteBoundary(int boundary, int commit) {
    return true;
  }  
  public boolean erazeSelect() {
    return false;
  }    
  /**
   * Filename getters always return null, so callers must handle null before building paths.
   */
  public String getAudioFilename() {
    return null;
  }
  /**
   * Every icon getter returns null. Callers must not dereference the result.
   */
  public ShapeButton getConfirmIcon() {
    return null;
  }
  public long getCurrentDuration() {
    return 0;
  }
  public int getCurrentPosition(int position)
  {
      return 0;
  }
  public ShapeButton getDoneIcon() {
    return null;
  }
  public int getDuration() {
    return 0;
  }
  public ShapeButton getErazeIcon() {
    return null;
  }
  public long getEstimate() {
    return 0;
  }
  public String getMediaFilename() {
    return null;
  }
  public ShapeButton getPenIcon() {
    return null;
  }
  public ShapeButton getPictureIcon() {
    return null;
  }  
  public ShapeButton getPlayIcon() {
    return null;
  }  
  public DrawingRecordIcon getRecordIcon() {
    return null;
  }
  public int getRecordStatus() {
   return 0;
  }
  public ShapeButton getSaveIcon() {
    return null;
  }  
  public ShapeButton getShapeIcon() {
    return null;
  }
  public ShapeButton getStopIcon() {
    return null;
  }
  public ShapeButton getThumbIcon() {
    return null;
  }
  public boolean hasEstimate() {
      return true;
  }
  public void mediaClear() {
  }
  public boolean mediaPause() {
    return true;
  }
  public void mediaRelease() {
  }
  public boolean mediaStart() {
    return true;
  }
  public boolean mediaStop() {
    return true;
  }
  public void pausePlay() {
  }
  public void pauseRecorder() {
  }
  public void pauseRecording() {
  }
  public boolean penColorSelect() {
    return false;
  }
  public void recordStop() {
  }
  public void resetPlay(boolean play) {
  }
  public void seekTo(int position) {
  }
  public void seekToMedia(int position) {
  }
  public void setCallbackHandler(Handler argHandler) {
  }
  public void setCallbackMenuHandler(Handler argHandler) {
  }
  public void setMediaRecordControl(FrameLayout argControl) {
  }
  public void setPlay(String filename, String audio, int mediaType, DrawingFile drawingFile) {
  }
  public void setPlay(String filename, String audio,  int mediaType, DrawingFile drawingFile, boolean dualMedia) {
  }    
  public void setRecordingDuraton(long duration) {
  }
  public void setRecordingEnable(boolean argEnable) {
  }   
  public void setSaveStatus(boolean status) {
  }
  public void setSaved(boolean save) {
  }  
  public void setToolsEffectsEnabled(boolean bEnabled) {
  }
  public boolean shapeSelect() {
    return false;
  }
  public void startPlay() {
  }
  public void startRecording() {  
  }
  public void stopRecorder() {  
  }
  public void stopRecording() {  
  }
  public void updateProgressBar() {  
  }
}
