/*
 * Draws one series as a line graph on a grid and shows a value hint beside the point nearest the
 * last touch. drawSeries calls background first, which draws the grid and axis labels and fills
 * pointWidth with each column's x offset. drawSeries then maps each value to view space, extends
 * mGraphLine through the points and records each point's x, y and label in pointDataWidth,
 * pointDataHeight and pointDataStr. drawSomething reads those arrays together with mLastX and
 * mLastY, which onTouchEvent keeps current, so it depends on drawSeries having run for the present
 * data. For a 24-value series, drawOther can add one extra point from
 * MainApplication.LAST_HISTORY_DAY_DATA, and drawY scales the left labels from
 * MainApplication.APEX_NUMBER.
 */
package com.galdarix.isc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.galdarix.ics.R;
import com.galdarix.util.MainApplication;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * LineGraphView creates a line graph from the supplied data.
 * 
 * @see GraphView
 */
public class LineGraphView extends GraphView {
	private static final String	TAG = "LineGraphView";
	/**
	 * Callback pair for reporting a brick position with its data; setOnBrickMoveListener stores it
	 * in obml.
	 */
	public static interface OnBrickMoveListener {
		void onMove(int x, int y, GraphData data);
		void onStop(int x, int y, GraphData data);
	}
	
	private Bitmap		brick;
	/**
	 * Holds the last touch phase set by onTouchEvent; it is declared as a raw Enum but only ever
	 * holds Action values.
	 */
	private Enum		gesture = Action.NONE;
	/**
	 * View coordinates of the latest accepted touch; drawSomething picks the point whose stored x
	 * lies within 50 px of mLastX.
	 */
	private int			mLastX;
	private int			mLastY;
	/**
	 * Horizontal step of the last move event that passed the 1.5 px threshold.
	 */
	private int			mDx;
	private OnBrickMoveListener			obml;
	
	private LinearGradient 			 	lg;
	private boolean 					drawBackground;
	private int							bkColor;
	
	private Paint mPathPaint = new Paint();		//画图的画笔
	private Paint mPathAreaPaint = new Paint(); //绘制线的面积的画笔
	private Paint mPointPaint = new Paint();	//绘制圆点画笔
	private Paint mTextPaint = new Paint();		//绘制文字画笔
	private Paint mTextYPaint = new Paint();		//绘制文字画笔
	private Path mGraphLine = new Path();		//绘制点用的路径 

	private boolean mCircleFlow = false;

	/**
	 * Set by drawSeries before background runs, because background uses it to choose the grid
	 * extent and axis labels.
	 */
	private int valuesCount = 0;		//点的个数
	/**
	 * Column x offsets without the 50 px left margin, filled by background; with 31 slots, the
	 * shown code handles at most 31 values.
	 */
	private int[] pointWidth = new int[31];	//每个点X坐标
	/**
	 * Hit-test x offsets, also without the margin; 0 marks an empty slot, which is why drawSeries
	 * bumps a zero column offset to 1.
	 */
	private int[] pointDataWidth = new int[31];	//每个点X坐标
	private int[] pointDataHeight = new int[31];	//每个点Y坐标
	/**
	 * Hint label for each point; drawOther writes the extra point into slot valuesSize.
	 */
	private String[] pointDataStr = new String[31];	//显示每个点对应的值
	/**
	 * LAST_HISTORY_DAY_DATA split on "@": element 0 is an hour:minute time, and element 1 is a
	 * number that drawSeries and drawOther rewrite in place.
	 */
	private String[] strDatas = null;
	
	/**
	 * Posted one second after ACTION_UP; ACTION_DOWN removes it, so a new touch keeps the hint
	 * visible.
	 */
	private Runnable hideBrickRunnable = new Runnable() {
		@Override
		public void run() {
			drawSomethingLayout.setVisibility(View.INVISIBLE);
		}
	};
	
	private final Paint paintBackground = new Paint();
	/**
	 * Stroke paint for the grid lines drawn by background.
	 */
	private Paint mPaint = new Paint();
	
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public LineGraphView(Context context) {
		super(context);
		
		paintBackground.setStrokeWidth(4);
		setClickable(true);
		setFocusable(true);
		
		mPathPaint.setAntiAlias(true);
		mPathPaint.setColor(getResources().getColor(R.color.new_blue));
		mPathPaint.setStyle(Style.STROKE);
		
		mPaint.setStyle(Style.STROKE);
		
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Style.STROKE);
		mTextPaint.setTextSize(22);
		mTextPaint.setColor(getResources().getColor(R.color.new_white));
		
		mTextYPaint.setAntiAlias(true);
		mTextYPaint.setStyle(Style.STROKE);
		mTextYPaint.setTextSize(18);
		mTextYPaint.setColor(getResources().getColor(R.color.new_white));
		
		mPathAreaPaint.setAntiAlias(true);
		mPathAreaPaint.setDither(true);
		mPathAreaPaint.setColor(getResources().getColor(R.color.new_blue));
		mPathAreaPaint.setAlpha(277);
		mPathAreaPaint.setStyle(Style.FILL);
		
		mPointPaint.setAntiAlias(true);
		mPointPaint.setDither(true);
		mPointPaint.setStyle(Style.FILL);
		mPointPaint.setStrokeCap(Paint.Cap.ROUND);
		mPointPaint.setStrokeJoin(Paint.Join.ROUND);
	}
	
	/**
	 * draws the brick and the value hint for the point nearest to the last touch
	 * 
	 * @param canvas
	 * @param graphwidth
	 * @param graphheight
	 * @param minX
	 * @param minY
	 * @param diffX
	 * @param diffY
	 */
	@Override
	public void drawSomething(Canvas canvas, float graphwidth, float graphheight, double minX, double minY, double diffX, double diffY) {
		paint.setColor(0xFFFD7F7F);
		float	LastPoinY=0;
		float	LastPoinX=0;
		String	LastPoinStr = "";
		// Takes the first filled slot within 50 px of mLastX on either side; e.g. with mLastX 120,
		// a point at 100 matches (distance 20), and LastPoinX becomes 150 after the margin is
		// added.
		for (int i=0; i<pointDataWidth.length; i++) {
			if (pointDataWidth[i] != 0) {
				if ((pointDataWidth[i]-mLastX >= 0 && pointDataWidth[i]-mLastX <= 50) || (mLastX - pointDataWidth[i] >= 0 && mLastX - pointDataWidth[i] <= 50)) {
					LastPoinX = pointDataWidth[i]+50;
					LastPoinY = pointDataHeight[i];
					LastPoinStr = pointDataStr[i];
					break;
				}
				// A filled slot that does not match resets LastPoinX, so when nothing matches it
				// ends at 0.
				LastPoinX = 0;
			}
		}
		
		// On a match the x test always holds, because the match keeps mLastX at or below the
		// point's x plus 50; the y test needs the touch level with or above the point on screen.
		if (LastPoinX >= mLastX && LastPoinY >= mLastY) {
			// Three height bands (up to 255, up to 340, taller) choose the brick offset and text
			// size; near the top edge the brick and text go below the point instead of above it.
			if (this.getHeight() <= 255) {
				
				if (LastPoinY <= 50) {
					canvas.drawBitmap(brick, LastPoinX - 32, LastPoinY + 15, paint);
				} else {
					canvas.drawBitmap(brick, LastPoinX - 32, LastPoinY - 35, paint);
				}
				
				mPointPaint.setTextSize(20);
			} else if (this.getHeight() <= 340) {
				
				if (LastPoinY <= 45) {
					canvas.drawBitmap(brick, LastPoinX - 32, LastPoinY + 20, paint);
				} else {
					canvas.drawBitmap(brick, LastPoinX - 32, LastPoinY - 47, paint);
				}
				
				mPointPaint.setTextSize(25);
			} else {
				
				if (LastPoinY <= 65) {
					canvas.drawBitmap(brick, LastPoinX - 32, LastPoinY + 25, paint);
				} else {
					canvas.drawBitmap(brick, LastPoinX - 32, LastPoinY - 65, paint);
				}
				
				mPointPaint.setTextSize(30);
			}
			mPointPaint.setColor(0xFFFFFFFF);
			mPointPaint.setTextAlign(Align.CENTER);
			if (this.getHeight() <= 255) {
				if (LastPoinY <= 50) {
					canvas.drawText(LastPoinStr, LastPoinX, LastPoinY + 35, mPointPaint);
				} else {
					canvas.drawText(LastPoinStr, LastPoinX , LastPoinY - 15, mPointPaint);
				}
			} else if (this.getHeight() <= 340){
				
				if (LastPoinY <= 45) {
					canvas.drawText(LastPoinStr, LastPoinX+10, LastPoinY + 45, mPointPaint);
				} else {
					canvas.drawText(LastPoinStr, LastPoinX+10, LastPoinY - 24, mPointPaint);
				}
			} else {
				if (LastPoinY <= 65) {
					canvas.drawText(LastPoinStr, LastPoinX+15, LastPoinY + 65, mPointPaint);
				} else {
					canvas.drawText(LastPoinStr, LastPoinX+15, LastPoinY - 35, mPointPaint);
				}
			}
			
			// The ring is drawn only while the touch x lies strictly inside the graph width.
			if (mLastX > 0 && mLastX < graphwidth) {
				drawTouchRound(canvas, LastPoinX, LastPoinY);
			}
		}
	}
	
	@Override
	public void drawSeries(Canvas canvas, int nowSeries, float graphwidth, float graphheight, double minX, double minY, double diffX, double diffY) {
        GraphData[]	values = mGraph.get(nowSeries).values;
    	
        float	LastPoinY = 0;
        float 	LastPoinX = 0;
        // The hit-test arrays are replaced so points from an earlier series cannot match;
        // pointDataStr is kept and overwritten slot by slot.
        valuesCount = values.length;
        pointDataWidth = new int[31];
    	pointDataHeight = new int[31];
    	
    	// Must run before the loop, which reads the pointWidth offsets that background refills.
    	background(canvas, mPaint, (int) graphwidth, (int) graphheight, 32);
    	
    	// y = graphheight * (valueY - minY) / diffY, flipped so larger values sit higher; e.g.
    	// graphheight 200, minY 0, diffY 10 and valueY 5 give y 100 and endY 100. Visible points
    	// take their x from pointWidth plus 50, and the x computed here only feeds LastPoinX for
    	// hidden values.
    	for (int i=0; i<values.length; i++) {
			double valY = values[i].getValueY() - minY;
			double ratY = valY / diffY;
			double y = graphheight * ratY;
			double valX = values[i].getValueX() - minX;
			double ratX = valX / diffX;
			double x = graphwidth * ratX;
			
			if (values[i].isView()) {
				if (i > 0) {
					float endY = (float) (-y) + graphheight;
					// After a hidden value LastPoinX is non-zero, so the path restarts here;
					// earlier segments stay on the canvas but no line joins across the gap.
					if (LastPoinX != 0) {
						mGraphLine.rewind();
						mGraphLine.moveTo(pointWidth[i] + 50, endY);
					}
					mGraphLine.lineTo(pointWidth[i] + 50, endY);
					
					LastPoinX = 0;
					LastPoinY = endY;
				} else {
					mGraphLine.rewind();
					// move to first point, not painting
					float endY = (float) (-y) + graphheight;
					mGraphLine.moveTo(pointWidth[i] + 50, endY);
					LastPoinY = endY;
				}
				if (pointWidth[i] == 0) {
					pointWidth[i]++;
				}
				
				pointDataHeight[i] = (int)LastPoinY;
				pointDataStr[i] = values[i].getName();
				
				mPathPaint.setStrokeWidth(1.5f);
				mPathPaint.setColor(getResources().getColor(R.color.new_blue));
		        // The whole path so far is stroked again at each visible point.
		        canvas.drawPath(mGraphLine, mPathPaint);
		        
		        pointDataWidth[i] = pointWidth[i];
		        
		        // Only for 24-value series: when the hour in LAST_HISTORY_DAY_DATA equals i+1, the
		        // minutes pick an extra x offset of 15, 25 or 35 px for drawOther, and minutes
		        // below 15 add no point.
		        if (values.length == 24) {
			        if (MainApplication.LAST_HISTORY_DAY_DATA != null) {
				        strDatas = MainApplication.LAST_HISTORY_DAY_DATA.trim().split("@");
				        
				        if (strDatas[0].trim().indexOf(":") != -1) {
				        	String[] strTime = strDatas[0].trim().split(":");
				        	
				        	if (i == Integer.parseInt(strTime[0])-1) {
				        		// Element 1 is divided by 10 and rewritten with two decimals in
				        		// the default locale, e.g. "125" becomes "12.50", before drawOther
				        		// reads it.
				        		strDatas[1] = new DecimalFormat("#0.00").format((Float.parseFloat(strDatas[1]))/10);
				        		
						        if (strTime[1] != null && Integer.parseInt(strTime[1]) >= 15 && Integer.parseInt(strTime[1]) < 30) {
						        	drawOther(canvas, values.length, values[i], diffY, minY, graphheight, pointWidth[i] + 50 + 15, pointWidth[i] + 15);
						        } else if (strTime[1] != null &&  Integer.parseInt(strTime[1]) >= 30 && Integer.parseInt(strTime[1]) < 45) {
						        	drawOther(canvas, values.length, values[i], diffY, minY, graphheight, pointWidth[i] + 50 + 25, pointWidth[i] + 25);
						        } else if (strTime[1] != null &&  Integer.parseInt(strTime[1]) >= 45 && Integer.parseInt(strTime[1]) <= 59) {
						        	drawOther(canvas, values.length, values[i], diffY, minY, graphheight, pointWidth[i] + 50 + 35, pointWidth[i] + 35);
						        } 
				        	}
				        }
			        }
		        }
		        
				// Drawn after the path so the dot sits on top of the line.
				drawRound(canvas, pointWidth[i] + 50, LastPoinY);
			} else {
				// move to next point, not painting
				float endX = (float) x + 1;
				float endY = (float) (-y) + graphheight;
				LastPoinX = endX;
				LastPoinY = endY;
				mGraphLine.moveTo(pointWidth[i], endY);
			}
		}
    	
    	// Drawn last so the labels sit on top of the grid and line.
    	drawY(canvas, (int) graphwidth, (int) graphheight);
	}
	
	public void drawY(Canvas canvas, int graphwidth, int graphheight) {
		// Six labels are placed one fifth of the height apart, counting down from 5 at the top to
		// 0.
		int	yHeight = graphheight/5;
		
		// APEX_NUMBER "0" gives fixed labels 5 down to 0, and only the top one carries the unit
		// suffix.
		if (MainApplication.APEX_NUMBER != null && MainApplication.APEX_NUMBER.trim().equals("0")) {
			int y=5;
			for (int i=0; i < 6 ; i++) {
	        	if (i == 0) {
	        		canvas.drawText(y+"度", 10, (yHeight)*i + 17, mTextYPaint);
	        	} else {
	        		canvas.drawText(String.valueOf(y), 10, (yHeight)*i + 10, mTextYPaint);
	        	}
	        	y--;
	        }
			return;
		}
		
		float	maxHeight;
		int		pointState = 0;
		
		// The first slot whose label equals APEX_NUMBER becomes the reference point; with no
		// match, slot 0 is used.
		if (MainApplication.APEX_NUMBER != null && ! MainApplication.APEX_NUMBER.trim().equals("0")) {
	        for (int i=0; i < pointDataStr.length; i++) {
	        	if (MainApplication.APEX_NUMBER.trim().equals(pointDataStr[i])) {
	        		pointState = i;
	        		break;
	        	}
	        }
		}
		
		int 	pointY = pointDataHeight[pointState];
		// The reference point's height above the bottom, in grid rows, to one decimal; e.g.
		// graphheight 200 (yHeight 40) and pointY 80 give 120 / 40 = 3.0.
		maxHeight = parseLocal(new DecimalFormat("#.0").format(((float)(graphheight-pointY))/yHeight));
		
    	// A zero height or a null APEX_NUMBER falls back to the fixed 5-to-0 labels.
    	if (maxHeight != 0 && MainApplication.APEX_NUMBER != null) {
    		float valueCount = 0;
    		
			if (MainApplication.APEX_NUMBER != null && ! MainApplication.APEX_NUMBER.trim().equals("0")) {
				// Each row then stands for APEX_NUMBER / maxHeight; APEX_NUMBER 6 with maxHeight
				// 3.0 gives 2.0, so the labels run 10.0, 8.0 and so on down to 0.0.
				valueCount = parseLocal(new DecimalFormat("#0.0").format(parseLocal(MainApplication.APEX_NUMBER)/maxHeight));
				int		y=5;
				for (int i=0; i < 6 ; i++) {
		        	if (i == 0) {
		        		canvas.drawText(new DecimalFormat("#0.0").format(y*valueCount)+"度", 1, (yHeight)*i + 17, mTextYPaint);
		        	} else {
		        		canvas.drawText(new DecimalFormat("#0.0").format(y*valueCount), 1, (yHeight)*i + 1, mTextYPaint);
		        	}
		        	y--;
		        }
			}
		} else {
			int		y=5;
			for (int i=0; i < 6 ; i++) {
	        	if (i == 0) {
	        		canvas.drawText(y+"度", 10, (yHeight)*i + 17, mTextYPaint);
	        	} else {
	        		canvas.drawText(String.valueOf(y), 10, (yHeight)*i + 10, mTextYPaint);
	        	}
	        	y--;
	        }
		}
	}
	
	/**
	 * reads a number that DecimalFormat wrote in the phone's locale, whose decimal separator may be a comma
	 */
	private static float parseLocal(String text) {
		// parse returns null when nothing at the start of the text can be read, and floatValue
		// then throws NullPointerException.
		return new DecimalFormat().parse(text, new ParsePosition(0)).floatValue();
	}

	/**
	 * Two stacked round dots, an 18 px dot in the transparent colour and then a 13 px blue one;
	 * the round cap set in the constructor makes drawPoint render a disc.
	 */
	public void drawRound(Canvas canvas, float LastPoinX, float LastPoinY) {
		//圆圈及里面内容
		mPointPaint.setStrokeWidth(18);
		mPointPaint.setColor(getResources().getColor(R.color.transparent));	//透明
		canvas.drawPoint(LastPoinX, LastPoinY, mPointPaint);
		
		//圆点
		mPointPaint.setStrokeWidth(13);
		mPointPaint.setColor(getResources().getColor(R.color.new_blue));	//蓝色
		canvas.drawPoint(LastPoinX, LastPoinY, mPointPaint);
	}
	
	/**
	 * Same layering as drawRound, but blue outside and black inside, giving a ring that marks the
	 * touched point.
	 */
	public void drawTouchRound(Canvas canvas, float LastPoinX, float LastPoinY) {
		//圆圈及里面内容
		mPointPaint.setStrokeWidth(18);
		mPointPaint.setColor(getResources().getColor(R.color.new_blue));	//蓝色
		canvas.drawPoint(LastPoinX, LastPoinY, mPointPaint);
		
		//圆点
		mPointPaint.setStrokeWidth(13);
		mPointPaint.setColor(0xFF000000);	//黑色
		canvas.drawPoint(LastPoinX, LastPoinY, mPointPaint);
	}
	
	public void drawOther(Canvas canvas, int valuesSize, GraphData values,double diffY, double minY, float graphheight, float grapLineX, int pointDataX) {
		
		// The extra value is element 1 minus this point's label value, floored at zero; e.g.
		// "12.50" minus "10.00" gives "2.50". It becomes the hint label in slot valuesSize and is
		// also written back into strDatas[1].
		if ((parseLocal(strDatas[1])) - parseLocal(values.getName()) <= 0) {
    		pointDataStr[valuesSize] = "0.00";
    		strDatas[1] = "0.0";
    	} else {
    		pointDataStr[valuesSize] = new DecimalFormat("#0.00").format((parseLocal(strDatas[1])) - parseLocal(values.getName()));
    		strDatas[1] = new DecimalFormat("#0.00").format((parseLocal(strDatas[1])) - parseLocal(values.getName()));
    	}

		// The stored value is divided by 10 again, then mapped to y with the same formula
		// drawSeries uses.
		double valY = parseLocal(strDatas[1]) / 10 - minY;
		double ratY = valY / diffY;
		double y = graphheight * ratY;
        float endY = (float) (-y) + graphheight;
        // Extends the current path, so the extra point joins the line from this value's point.
        mGraphLine.lineTo(grapLineX, endY);
        
        mPathPaint.setStrokeWidth(2.5f);
		mPathPaint.setColor(getResources().getColor(R.color.new_blue));
        canvas.drawPath(mGraphLine, mPathPaint);
        
        drawRound(canvas, grapLineX, endY);
        
		// Filling slot valuesSize lets drawSomething hit-test and label the extra point; like the
		// other slots, pointDataX leaves out the 50 px margin.
		pointDataHeight[valuesSize] = (int)endY;
        pointDataWidth[valuesSize] = pointDataX;
	}
	
	public void background(Canvas canvas,Paint mPaint,int graphwidth,int graphheight,int count) {
		        // Reset here because drawSeries reads the new offsets right after this call.
		        pointWidth = new int[31];
		        // Column spacing is graphwidth divided by count (32 from drawSeries), e.g. 640 px
		        // gives 20 px; bound, one fifth of the height, is the row spacing.
		        int length = graphwidth / count;
		        int bound = graphheight/5;
				// The outer loop runs graphheight/5 times; each pass draws the vertical lines
				// again plus one horizontal line at y = i * bound.
				for (int i = 0; i < bound; i++) {
					for (int j = 0; j < length; j++) {
						// Stops after valuesCount vertical lines, one per point, each shifted by
						// the 50 px left margin.
						if (j * length >= valuesCount * length) {
							break;
						}
						canvas.drawLine(j * length + 50, 0, j * length + 50, graphheight, mPaint);
						
						if (valuesCount == 24) {
							// The horizontal line's end depends on the count; e.g. 24 values with
							// bound 40 end at x = 25 * 40 + 8 = 1008.
							canvas.drawLine(50, i * bound, ((valuesCount + 1) * bound + 8), i * bound, mPaint);
						} else if (valuesCount == 31 || valuesCount == 30 || valuesCount == 29 || valuesCount == 28) {
							canvas.drawLine(50, i * bound, ((valuesCount + 2) * bound - valuesCount + 5), i * bound, mPaint);
						} else {
							canvas.drawLine(50, i * bound, ((valuesCount) * bound + 28), i * bound, mPaint); 
						}
					}
				}

		        // Each branch records the column offsets j * length and writes 1-based labels
		        // under the graph; only the first label has a unit suffix, which differs for 24
		        // values, 28 to 31 values and any other count.
		        if (valuesCount == 24) {
					for (int j = 0; j < valuesCount; j++) {
						pointWidth[j] = j * length;
						if (j == 0) {
							canvas.drawText((j+1)+"时", j * length+40, graphheight+25, mTextPaint);
						} else {
							canvas.drawText((j+1)+"", j * length+40, graphheight+25, mTextPaint);
						}
					}
					
				} else if (valuesCount == 31 || valuesCount == 30 || valuesCount == 29 || valuesCount == 28) {
					
					for (int j = 0; j < valuesCount; j++) {
						pointWidth[j] = j * length;
						if (j == 0) {
							canvas.drawText((j+1)+"日", j * length+40, graphheight+25, mTextPaint);
						} else {
							canvas.drawText((j+1)+"", j * length+40, graphheight+25, mTextPaint);
						}
					}
					
				} else {
					
					for (int j = 0; j < valuesCount; j++) {
						pointWidth[j] = j * length;
						if (j == 0) {
							canvas.drawText((j+1)+"月", j * length+40, graphheight+25, mTextPaint);
						} else {
							canvas.drawText((j+1)+"", j * length+40, graphheight+25, mTextPaint);
						}
					}
				}
	}
	
	/**
	 * 触屏移动事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		
		int action = event.getAction();
		
		switch (action) {
		// A press records the touch, cancels any pending hide and shows drawSomethingLayout again.
		case MotionEvent.ACTION_DOWN:
			gesture = Action.DOWN;
			
			this.mLastX = x;
			this.mLastY = y;
			
			removeCallbacks(hideBrickRunnable);
			if (drawSomethingLayout.getVisibility() == View.INVISIBLE) {
				drawSomethingLayout.setVisibility(View.VISIBLE);
			}
			drawSomethingLayout.invalidate();
			break;
		// Release records the final position and schedules hiding the hint one second later.
		case MotionEvent.ACTION_UP:
			gesture = Action.UP;
			
			this.mLastX = x;
			this.mLastY = y;
			
			drawSomethingLayout.invalidate();
			
			postDelayed(hideBrickRunnable, 1000);	//1秒后隐藏
			break;
		case MotionEvent.ACTION_MOVE:
			gesture = Action.MOVE;
			
			// A move counts only when the finger has gone more than 1.5 px horizontally since the
			// last accepted position; smaller moves leave mLastX and mLastY unchanged.
			if (Math.abs(event.getX()-mLastX)>1.5f&&Math.abs(x - mLastX) > 0) {
				
				mDx = x - mLastX;
	
				this.mLastX = x;
				this.mLastY = y;
				drawSomethingLayout.invalidate();
			}
			break;
		}
		// Because the view is clickable, super returns true for the press, so the move and up
		// events keep arriving.
		return super.onTouchEvent(event);
	}
	
	public boolean isDrawBackground() {
		return drawBackground;
	}
	
	public void setDrawBackground(boolean drawBackground, int color) {
		this.drawBackground = drawBackground;
		this.bkColor = color;
	}
	
	/**
	 * inScaled false decodes the bitmap at its pixel size without density scaling, so
	 * drawSomething's fixed brick offsets apply as written.
	 */
	public void setBrickResource(int resId) {
		Options op = new Options();
		op.inScaled = false;
		this.brick = BitmapFactory.decodeResource(getResources(), resId,op);
	}
	
	/**
	 * One of the two brick setters has to supply a bitmap before drawSomething draws a hint.
	 */
	public void setBrickBitmap(Bitmap bmp) {
		this.brick = bmp;
	}

	private enum Action {
		NONE, DOWN, MOVE, UP
	}
	
	public boolean isCircleFlow() {
		return mCircleFlow;
	}

	public void setCircleFlow(boolean mCircleFlow) {
		this.mCircleFlow = mCircleFlow;
	}

	public void setOnBrickMoveListener(OnBrickMoveListener obml) {
		this.obml = obml;
	}

}
