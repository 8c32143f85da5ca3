package net.velrirel.framework.eboard;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import net.velrirel.eboard.MessageCode;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.eboard.ShapeDocument;

public class DrawingCanvasLayout extends FrameLayout {

	private Path mPath;

	protected PageDraw pageDrawer;
	protected DrawingCanvas canvasView;
	protected ArrayList<Pair<Path, ShapeDocument>> paths;
	protected Handler commandHandler;
	
	private Handler scaleCallback;
	
	protected int undonePosition = 0;
	protected int redrawPosition = -1;
	public boolean bTouchDraw = false;

	protected int nDrawPathCount = 0;

	/* drawer thread */
	private Thread threadDrawer;
	private boolean bRedrawShape = false;
	private ShapeDocument selectDraw;
	private PointF start = new PointF();

	protected long drawerDuration = 0;
	protected long drawerEnd = 0;
	private float drawerX;
	private float drawerY;
    private boolean threadStart = false;
    private long m_nSkipDuration = 0;
    private boolean m_bSkipDuration = false;
    
	public void DrawingThread(long nSkip, boolean bSkip) {
		
		m_nSkipDuration = nSkip;
		m_bSkipDuration = bSkip;
		
		threadDrawer = new Thread(new Runnable() {
			@Override
			public void run() {
				long nDuration = 0;
		        // The record set and skip settings are read into locals once, so a later
		        // DrawingThread call that changes these fields does not change this run.
		        ShapeDocument data = selectDraw;
		        long nSkipDuration = m_nSkipDuration;
		        boolean bSkipDuration = m_bSkipDuration;
		        threadStart = true;
				Log.d(".......", String.format("DrawingThread SHAPE %d %d %d -> %d", data.header.mode, data.header.startTime, data.header.endTime, data.shapes.size()));
				try {
					// a negative skip means waiting before the replay starts
					if(nSkipDuration < 0)
					{
						// A negative skip becomes a wait that starts 100 ms late. For example,
						// -350 waits 250 ms and then replays everything with timing. For -80 the
						// result is -20, so there is no wait, and every record with a positive
						// duration still sleeps.
						nSkipDuration = Math.abs(nSkipDuration) - 100; 
						if(nSkipDuration > 0)
						{
							Thread.sleep(nSkipDuration);
							nSkipDuration = 0;
						}			
					}
					
					if (data != null) {
						// When set, records are reset with no timed replay. RealTimeRedo sets it
						// only for modes 2 and 3.
						if(bSkipDuration) {
							resetPath(data.shapes);
						} 
						else if (data.header.mode == 4) {
							Log.d(".......", String.format("redrawAction DURATION SHAPE_SCALE %d", 0));

							for(ShapeRecord element : data.shapes)
							{
								if(element.duration > 0) {
									nDuration += element.duration;
									// Sleeps begin only once the running total passes the skip
									// point, so records inside the skipped span are applied at
									// once. With durations 30, 30, 30 and a skip of 50, the first
									// record runs at once and the next two sleep 30 ms each.
									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								BackgroundScale(element);
							}
						}
						else if (data.header.mode == 5) {
							Log.d(".......", String.format("redrawAction DURATION SHAPE_MOVE %d", 0));

							for(ShapeRecord element : data.shapes)
							{	
								if(element.duration > 0) {
									nDuration += element.duration;
									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								BackgroundMove(element);
							}
						}
						else if (data.header.mode == 11) {
							Log.d(".......", String.format("redrawAction DURATION SHAPE_SELECT %d %d %d -> %d", data.header.mode, data.header.startTime, data.header.endTime, data.shapes.size()));

							int nCount = 0;
							for(Iterator<ShapeRecord> iter = data.shapes.iterator(); iter.hasNext();)
							{	
								ShapeRecord element = iter.next();					
								Log.d(".......", String.format("DURATION SHAPE_SELECT %d %d %d -> %d %d", nCount, data.header.canvasWidth, element.duration, nDuration, nSkipDuration));

								if(element.duration > 0) {
									nDuration += element.duration;
									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								Message msg = shapeHandler.obtainMessage();
								msg.what = MessageCode.SHAPE_SELECT;
								msg.arg1 = nCount;
								// The timeline position is startTime plus the elapsed record time.
								// With startTime 2000 and 90 ms elapsed, it is 2090.
								msg.arg2 = data.header.startTime + (int)nDuration;
								msg.obj = data;
								shapeHandler.sendMessage(msg);
								nCount++;
							}
						}
						else {
							Log.d("............", String.format("THREAD DRAWING %d %d %x", data.header.mode, 14, data.header.originX));
							for(ShapeRecord element : data.shapes)
							{
								Log.d(".......", String.format("redrawAction Single DURATION %d -> %d", element.duration, nSkipDuration));
								
								if(element.duration > 0) {
									nDuration += element.duration;

									if(nDuration > nSkipDuration)
										Thread.sleep(element.duration);
								}
								
								Message msg = drawHandler.obtainMessage();
								msg.obj = element;
								msg.what = MessageCode.DRAW_PATH;
								drawHandler.sendMessage(msg);
							}
						}
					}
				} catch (InterruptedException e) {
					// The finally block still runs after this one, so an interrupted replay can
					// post DRAW_DONE twice.
					Log.d("............", String.format("THREAD TEMINATE %s", e.getMessage()));
					threadStart = false;
					if (data != null) {
						resetPath(data.shapes);
						if(data.header.mode == 4) {
							ResetShapeScale(data);
						} else if(data.header.mode == 5) {
							ResetShapeScale(data);
						} else if(data.header.mode == 11) {
							ResetShapeDraw(data);
						} else {
							if(data.header.originX == 0) {
								DrawerClear();
							}
						}
					}
					Message msg = drawHandler.obtainMessage();
					msg.obj = null;
					msg.what = MessageCode.DRAW_DONE;
					drawHandler.sendMessage(msg);
				} finally {
					Log.d("............", String.format("THREAD FINALLY"));
					threadStart = false;
					if (data != null) {
						ShapeDocument.ShapeHeader shapeHeader = data.header;
						
						if(data.header.mode == 4 || data.header.mode == 5) {
							ResetShapeScale();
						} else {
							// The originX check comes before the mode 11 check, so mode 11 with
							// originX 0 clears the drawer instead of posting a final selection.
							if(shapeHeader.originX == 0) {
								DrawerClear();
							} else if(data.header.mode == 11) {
								if(data.shapes.size() > 0) {
									Message msg = shapeHandler.obtainMessage();
									msg.what = MessageCode.SHAPE_SELECT;
									msg.arg1 = data.shapes.size() - 1;
									msg.arg2 = data.header.startTime + (int)nDuration;
									msg.obj = data;
									shapeHandler.sendMessage(msg);
								}
								// Returning here skips the DRAW_DONE below. A completed selection
								// replay ends with the last SHAPE_SELECT only.
								return;
							}
						}
					}
					Message msg = drawHandler.obtainMessage();
					msg.obj = null;
					msg.what = MessageCode.DRAW_DONE;
					drawHandler.sendMessage(msg);
				}
			}
		});

		threadDrawer.start();
	}

	/**
	 * Lines are joined with their line breaks removed. Returns null if the file is missing or
	 * cannot be read.
	 */
	public String FileReader(String fileName) {
		StringBuilder aBuffer = new StringBuilder();
		File myFile = new File(fileName);
		String strLine = null;
		String strEvent = null;

		Log.d("........", String.format("1FILENAME %s", fileName));
		
		try {
			FileReader reader = new FileReader(myFile);
			BufferedReader br = new BufferedReader(reader);
			while ((strLine = br.readLine()) != null) {
				aBuffer.append(strLine);
			}
		} catch (FileNotFoundException e) {
			strEvent = String.format("FileNotFoundException IOException %s -> %s", fileName, e.getMessage());

			Log.d("#############", strEvent);
			return null;
		} catch (IOException ioe) {
			strEvent = String.format("FileReader IOException %s -> %s", fileName, ioe.getMessage());
			Log.d("#############", strEvent);
			return null;
		}
		return aBuffer.toString();
	}

	/*
	 * 0: inside the drawn range, 1: before it, -1: after it or nothing drawn
	 */
	public int IsBoundary(int time) {
		if (nDrawPathCount > 0) {
			// drawerEnd is a length added to drawerDuration. With 1000 and 500, time 1000 and 1499
			// give 0, time 900 gives 1, and time 1500 gives -1.
			if (drawerDuration <= time && drawerDuration + drawerEnd > time) {
				return 0;
			}
			if (drawerDuration >= time) {
				return 1;
			}
		}
		return -1;
	}

	public int IsInTimeLine(long time) {
		// Gives 0 when no page drawer is set. The time is truncated to int.
		return pageDrawer != null ? pageDrawer.checkTimeLine((int) time) : 0;
	}

	public boolean PreviousPage(int page) {
		if (checkPage() == false)
			return false;

		// Each page action takes a fresh sequence number. Nothing happens and false is returned
		// when checkPage fails.
		int nSequence = PageDraw.nextSequence();
		DrawAction(8, page, 0, nSequence, 0);
		return true;
	}

	public boolean NextPage(int page) {
		if (checkPage() == false)
			return false;

		int nSequence = PageDraw.nextSequence();
		DrawAction(7, page, 0, nSequence, 0);
		return true;
	}
	
	/*
	 * replays the shape at redrawPosition, skipping the time already passed
	 */
	public void RealTimeRedo(long duration) {
		int count = nDrawPathCount;
		boolean bThread = false;
		
		// Runs only when redrawPosition indexes a drawn entry. Otherwise nothing changes.
		if((redrawPosition >= 0) && (count > redrawPosition)) {
			Pair<Path, ShapeDocument> element = paths.get(redrawPosition);
			ShapeDocument data = element.second;
			
			Log.d("...........", String.format("RealTimeRedo -> %d %d (%d) %d %d", data.header.mode, data.header.canvasWidth, data.shapes.size(), undonePosition, redrawPosition));
			
			selectDraw = data;
			bRedrawShape = true;
			
			if(data.header.mode == 0) {
				undonePosition = redrawPosition;

				if(redrawPosition >= 0)
				{
					element = paths.get(redrawPosition);
					selectDraw = element.second;
				}
			}
			else if(data.header.mode == 2) {
				// undonePosition is kept at or below redrawPosition before Undo is applied.
				if(undonePosition > redrawPosition) {
					undonePosition = redrawPosition;
				}
				undonePosition = Undo(undonePosition, data.header.startTime, count);
				bThread = true;
					
				if(!bRedrawShape) {
					mPath = new Path();
				}
				
				if((count > undonePosition) && (undonePosition >= 0)) {
					if(bRedrawShape) {
						element = paths.get(undonePosition);
						selectDraw = element.second;
					}
					else {
						selectDraw = null;
					}
				}
			}
			else if(data.header.mode == 3) {
				if(undonePosition > redrawPosition) {
					undonePosition = redrawPosition;
				}
				undonePosition = Redo(undonePosition, data.header.startTime, count);
				bThread = true;
				
				if((count > undonePosition) && (undonePosition >= 0)) {
					element = paths.get(undonePosition);
					selectDraw = element.second;
				}
			}
			else if(data.header.mode == 14) {
				undonePosition = redrawPosition;
				
				if(redrawPosition >= 0)
				{
					element = paths.get(redrawPosition);
					selectDraw = element.second;
				}
			}
			else if(data.header.mode == 11) {
			}
			else {
				shapeAction(data, redrawPosition, count, duration);
				
				undonePosition = redrawPosition;

				if(redrawPosition >= 0)
				{
					element = paths.get(redrawPosition);
					selectDraw = element.second;
				}
			}

			// The running replay is interrupted before a new one starts. The old thread's cleanup
			// may still run alongside the new thread.
			if (threadDrawer != null && threadDrawer.isAlive()) {
				threadDrawer.interrupt();
			}
			
			// The skip is the time already past the shape's start. With startTime 5000, duration
			// 5200 skips 200 ms of records, and duration 4600 gives -400, which waits 300 ms.
			DrawingThread(duration - data.header.startTime, bThread);
		}
	}

	public void PageClear() {
		// The running replay is stopped first so it cannot draw onto the cleared page.
		if (threadDrawer != null && threadDrawer.isAlive()) {
			threadDrawer.interrupt();
		}
		int nSequence = PageDraw.nextSequence();
		DrawAction(1, getCurrentPosition(), 0, nSequence, 0);
		mPath = new Path();
		canvasView.invalidate();
	}
	
	public void PageClearCancel() {
        Log.d(".....", String.format("CLEAR PAGE : %d", 0));
		threadStart = false;
		if (threadDrawer != null && threadDrawer.isAlive()) {
			threadDrawer.interrupt();
		}
		// Drops the thread and both handlers after the interrupt.
		threadDrawer = null;
		commandHandler = null;
		scaleCallback = null;
	}

	/**
	 * Replays one recorded touch: action 0 starts a stroke, 2 extends it, and 1 ends it.
	 */
	protected void PathDrawer(ShapeRecord record) {
		bRedrawShape = true;
		int action = record.action;
		if (action == 0) {
			event_start(record.x, record.y);
			drawerX = record.x;
			drawerY = record.y;
		} else if (action == 1) {
			bTouchDraw = false;
			event_up();
			canvasView.invalidate();
		} else if (action == 2) {
			bTouchDraw = true;
			// The last drawer point moves only when event_move accepts the new point.
			if (event_move(record.x, record.y)) {
				drawerX = record.x;
				drawerY = record.y;
			}
			canvasView.invalidate();
		} else if (action == 4 || action == 10) {
			bTouchDraw = false;
		}
	}

}
