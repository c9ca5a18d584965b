package com.galdarix.isc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * GraphView is the base of the charts: it holds the graphs, works out the scale and has the
 * subclass draw each graph (drawSeries) on this view and the touch hint (drawSomething) on an
 * overlay view, drawSomethingLayout, which lies over the whole chart and starts hidden.
 *
 * The chart area is the view's full width and its height less BORDER_BOTTOM, which is left for
 * the x labels the subclass draws under the chart. The y scale runs from 0 (or a lower shown value)
 * at the bottom to the largest shown value at the top, so the bottom line is worth 0 as the y
 * labels of LineGraphView assume; points that are not shown do not widen it.
 */
public abstract class GraphView extends FrameLayout {
	private static final String TAG = "GraphView";

	// 底部留给X轴文字的高度
	private static final int BORDER_BOTTOM = 30;

	protected final Paint paint = new Paint();
	protected final View drawSomethingLayout;
	protected final List<Graph> mGraph = new ArrayList<Graph>();

	// 最近一次绘制的坐标范围，覆盖层使用同一范围
	private float graphwidth;
	private float graphheight;
	private double minX;
	private double minY;
	private double diffX;
	private double diffY;

	/**
	 * one data point of a graph
	 */
	public static class GraphData {
		private final double valueX;
		private final double valueY;
		private final String name;
		private final boolean isView;

		public GraphData(double valueX, double valueY, String name, boolean isView) {
			this.valueX = valueX;
			this.valueY = valueY;
			this.name = name;
			this.isView = isView;
		}

		public double getValueX() {
			return valueX;
		}

		public double getValueY() {
			return valueY;
		}

		/** the point's label text */
		public String getName() {
			return name;
		}

		/** whether the point is shown; a point that is not shown breaks the line */
		public boolean isView() {
			return isView;
		}
	}

	/**
	 * one graph: its points in drawing order, its colour and its description
	 */
	public static class Graph {
		final GraphData[] values;
		final int color;
		final String description;

		public Graph(GraphData[] values, int color, String description) {
			this.values = values;
			this.color = color;
			this.description = description;
		}
	}

	/**
	 * the overlay: draws the touch hint with the scale of the last chart draw
	 */
	private class DrawSomethingLayout extends View {
		public DrawSomethingLayout(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Draws nothing until a graph is added, since the scale fields are unset before the
			// first chart draw.
			if (mGraph.size() > 0) {
				drawSomething(canvas, graphwidth, graphheight, minX, minY, diffX, diffY);
			}
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public GraphView(Context context) {
		super(context);
		// A FrameLayout skips onDraw by default; without this the graphs would never be drawn.
		setWillNotDraw(false);
		paint.setAntiAlias(true);

		drawSomethingLayout = new DrawSomethingLayout(context);
		// Invisible keeps the overlay laid out at full size, so it can be shown without a new
		// layout.
		drawSomethingLayout.setVisibility(View.INVISIBLE);
		// Full size, so the overlay uses the same coordinates as the chart.
		addView(drawSomethingLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * adds a graph and redraws the chart
	 */
	public void addGraph(Graph graph) {
		mGraph.add(graph);
		invalidate();
		// The overlay reads the scale saved by the chart's most recent onDraw.
		drawSomethingLayout.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mGraph.size() == 0) {
			return;
		}
		// The scale is worked out again on every draw from the current size and graphs.
		graphwidth = getWidth();
		graphheight = getHeight() - BORDER_BOTTOM;

		// maxY and minY start at 0, so the y range always includes 0: shown values 5..8 give minY
		// 0 and diffY 8.
		double maxX = 0;
		double maxY = 0;
		boolean first = true;
		minY = 0;
		for (Graph graph : mGraph) {
			for (GraphData data : graph.values) {
				// The x range takes every point, shown or not, so hidden points still set the x
				// scale.
				if (first) {
					minX = data.getValueX();
					maxX = data.getValueX();
					first = false;
				} else {
					minX = Math.min(minX, data.getValueX());
					maxX = Math.max(maxX, data.getValueX());
				}
				if (data.isView()) {
					minY = Math.min(minY, data.getValueY());
					maxY = Math.max(maxY, data.getValueY());
				}
			}
		}
		// All shown points at or below 0 give maxY 0; negative values lower minY below the bottom
		// label of 0.
		diffX = maxX - minX;
		diffY = maxY - minY;
		// With every shown point at 0 the scale is one unit, so they sit on the bottom line
		// instead of dividing by zero.
		if (diffY == 0) {
			diffY = 1;
		}

		for (int i = 0; i < mGraph.size(); i++) {
			// Every graph gets the same scale, so the graphs line up on one set of axes.
			drawSeries(canvas, i, graphwidth, graphheight, minX, minY, diffX, diffY);
		}
	}

	/**
	 * draws the overlay content, e.g. the hint for a touched point
	 */
	public abstract void drawSomething(Canvas canvas, float graphwidth, float graphheight, double minX, double minY, double diffX, double diffY);

	/**
	 * draws graph nowSeries of mGraph
	 */
	public abstract void drawSeries(Canvas canvas, int nowSeries, float graphwidth, float graphheight, double minX, double minY, double diffX, double diffY);

}
