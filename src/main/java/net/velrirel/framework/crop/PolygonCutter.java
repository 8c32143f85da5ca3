package net.velrirel.framework.crop;

import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * 다각형 영역을 추출하는 cutter.
 * 
 * 다각형 밖에 있는 마스크 영역을 0으로 채운다.
 */
public class PolygonCutter {
	class Point2 {
		float x, y;
	}
	class Segment {
		Point2 start = new Point2();
		Point2 end = new Point2();
	}

	/**
	 * Returns null when index + 1 is not a valid point.
	 */
	Segment GetLine(int index, Point2[] cutter, int cutter_size) {
		if (index + 2 > cutter_size) return null;

		Segment result = new Segment();
		result.start.x = cutter[index].x;
		result.start.y = cutter[index].y;
		result.end.x = cutter[index + 1].x;
		result.end.y = cutter[index + 1].y;

		return result;
	}

	// mask: mask data array
	// width, height: mask size
	// x, y: mask origin
	// cutter: cutter points
	// cutter_size: cutter points count
	public void insideCutter(int[] mask, int width, int height, int x, int y, float[] cutter, int cutter_size) {
		Point2 origin = new Point2();
		origin.x = x;
		origin.y = y;

		// Two extra slots hold copies of the first vertex. The loops run i up to polygon_size and
		// end on the closing vertex, and insidePolygon writes polygon[polygon_size]. cutter must
		// hold 2*cutter_size floats, interleaved x and y.
		Point2[] input_list = new Point2[cutter_size + 2];
		for (int i = 0; i < cutter_size; i++) {
			input_list[i] = new Point2();
			input_list[i].x = cutter[i * 2];
			input_list[i].y = cutter[i * 2 + 1];
		}

		input_list[cutter_size] = new Point2();
		input_list[cutter_size + 1] = new Point2();
		input_list[cutter_size].x = cutter[0];
		input_list[cutter_size].y = cutter[1];
		input_list[cutter_size + 1].x = cutter[0];
		input_list[cutter_size + 1].y = cutter[1];

		insidePolygonCutter(mask, width, height, origin, input_list, cutter_size);
		for (int i = 0; i < cutter_size; i++) {
		}
		Segment line1 = new Segment();
		Segment line2 = new Segment();

		line1.start = new Point2();
		line1.start.x = 347.4f; line1.start.y = 588;
		line1.end = new Point2();
		line1.end.x = 10000; line1.end.y = 588;
		line2.start = new Point2();
		line2.start.x = 439.5f; line2.start.y = 588.5f;
		line2.end = new Point2();
		line2.end.x = 446; line2.end.y = 586;
		if (intersectLine(line2, line1)) {
			Log.d("..", String.format("CROSS LINE TRUE : (%f %f %f %f) (%f %f %f %f)",
					line2.start.x, line2.start.y, line2.end.x, line2.end.y,
					line1.start.x, line1.start.y, line1.end.x, line1.end.y));
		}
		if (intersectLine1(line2, line1)) {
			Log.d("..", String.format("CROSS LINE TRUE... : (%f %f %f %f) (%f %f %f %f)",
					line2.start.x, line2.start.y, line2.end.x, line2.end.y,
					line1.start.x, line1.start.y, line1.end.x, line1.end.y));
		}
		Log.d("..", String.format("CROSS LINE RESULT : (%f %f %f %f) (%f %f %f %f)",
				line2.start.x, line2.start.y, line2.end.x, line2.end.y,
				line1.start.x, line1.start.y, line1.end.x, line1.end.y));
	}

	// x축에 평행한 선을 기준으로 에지의 시작과 끝과 해당 평행 선과 교차하는 지점을 구한다.
	// 교차하는 선이 x축에 평행하면 안되다.
	// src의 y는 에지 방향으로 조금 이동된다.
	Point2 insideDistancePoint(Point2 start, Point2 end, Point2 src) {
		float x_dist = end.x - start.x;
		float y_dist = end.y - start.y;
		Point2 p = new Point2();
		p.x = start.x;
		// Linear interpolation along the edge at row src.y. Example: start (0,0), end (4,2), src.y
		// 1 gives x = 0 + (4/2)*1 = 2. y_dist must not be 0, or the float division yields Infinity
		// or NaN.
		p.x += (x_dist / y_dist) * (src.y - start.y);
		p.y = src.y;
		// Side effect: the caller's src.y moves 0.001 in the edge's y direction. The same src
		// object is reused for every row, so these nudges add up across calls.
		if (y_dist > 0)
			src.y += 0.001;
		else if (y_dist < 0)
			src.y -= 0.001;

		return p;
	}

	// 기준점(x, y)이 폴리곤 내에 존재하는지를 판단하다.
	// src: 기준 점, polygon: 폴리곤의 시작과 끝점은 같아야 한다.
	boolean insidePolygon(Point2 src, Point2[] polygon, int polygon_size) {
		if (polygon_size < 3) return false;

		Segment test_edge = new Segment();
		Segment polygon_edge = new Segment();
		// Writes into the caller's array, so its length must exceed polygon_size.
		polygon[polygon_size] = polygon[0];

		test_edge.start.y = src.y;
		test_edge.start.x = src.x;
		test_edge.end.y = src.y;
		// The ray stops at x = 10000, so edges lying entirely to the right of that are never
		// counted.
		test_edge.end.x = 10000;

		// 기준점부터 나아가는 직선(x축에 평행한)과 폴리곤의 에지와 교전의점을 카운트하여 홀수면 폴리곤 내에 존재하고
		// 짝수는 폴리곤 외부에 존재한다.
		// 정점이 직선 위에 있으면 그 정점은 건너뛰고 이전 정점을 유지한 채 다음 정점과 에지를 만든다.
		int inter_count = 0;
		int prev_index = 0;
		for (int i = 1; i <= polygon_size; i++) {
			// A side test of the vertex against the ray tells whether the vertex lies on it. If it
			// does, the vertex is skipped and prev_index is kept, so the next edge spans across
			// it.
			polygon_edge.start = polygon[i];
			polygon_edge.end = polygon[i];
			if (intersectPoint(test_edge.start, test_edge.end, polygon[i]) == 0) {
				continue;
			}

			polygon_edge.end = polygon[prev_index];
			if (intersectLine(polygon_edge, test_edge))
				inter_count++;
			prev_index = i;
		}

		// 교차점이 홀수면 폴리곤 내에 존재하고, 짝수면 폴리곤 외에 존재한다.
		return (inter_count & 1) == 1 ? true : false;
	}

	// count_width, count_height: 결과 마스크의 가로, 세로 (범위: origin ~ origin + count - 1)
	void insidePolygonCutter(int[] mask, int count_width, int count_height, Point2 origin, Point2[] polygon, int polygon_size) {

		Log.d(".........", String.format("insidePolygonCutter : %f %f -> %d %d", origin.x, origin.y, count_width, count_height));
		Point2 src = new Point2();
		// Rounding keeps rows and columns on whole pixels, so src.x - origin column offsets stay
		// integral.
		src.x = Math.round(origin.x);
		src.y = Math.round(origin.y);
		for (int i = 0; i < count_height; i++) {
			insidePolygonCutter(mask, src, polygon, polygon_size, count_width, origin);
			src.y += 1;
		}
	}

	// polygon은 폴리곤을 구성하는 순서대로 정점 배열이어야 하고 시작과 끝은 같은 정점이어야한다.
	// polygon_size는 총 정점 개수 - 1 이다.
	// polygon의 배열은 최소한 총 정점 개수 + 1의 길이여야 하고 폴리곤 끝은 정점과 중복되어야 한다.
	void insidePolygonCutter(int[] mask, Point2 src, Point2[] polygon, int polygon_size, int width, Point2 mask_origin) {
		// With fewer than 3 edges the mask row is left unchanged.
		if (polygon_size < 3) return;

		int mask_len = mask.length;

		Segment test_edge = new Segment();
		Segment polygon_edge = new Segment();

		test_edge.start.y = src.y;
		test_edge.start.x = src.x;
		test_edge.end.y = src.y;
		test_edge.end.x = 10000;

		// 기준점부터 나아가는 직선(x축에 평행한)과 폴리곤의 에지의 교차점을 x 순서대로 모은다.
		// 정점이 직선 위에 있으면 그 정점은 건너뛰고 이전 정점을 유지한 채 다음 정점과 에지를 만든다.
		int prev_index = 0;
		ArrayList<Point2> intersect_list = new ArrayList<Point2>();
		for (int i = 1; i <= polygon_size; i++) {
			polygon_edge.start = polygon[i];
			polygon_edge.end = polygon[i];
			if (intersectPoint(test_edge.start, test_edge.end, polygon[i]) == 0) {
				continue;
			}

			polygon_edge.end = polygon[prev_index];
			if (intersectLine(polygon_edge, test_edge)) {
				Point2 dist = insideDistancePoint(polygon_edge.start, polygon_edge.end, src);
				// Insertion keeps intersect_list in ascending x. An equal x goes after the
				// existing entries.
				int insert_index = intersect_list.size();
				for (int j = 0; j < insert_index; j++) {
					if (intersect_list.get(j).x > dist.x) {
						insert_index = j;
						break;
					}
				}
				intersect_list.add(insert_index, dist);
			}
			prev_index = i;
		}

		Log.d(".......", String.format("INTERSECT : (%d) %x %x", intersect_list.size(), 0, 0));
		int start_x = Math.round(src.x);
		int mask_y = Math.round(src.y);
		for (int i = 0; i < intersect_list.size(); i++) {
			int end_x = Math.round(intersect_list.get(i).x);

			// 이전 x위치와 해당 x 위치사이의 중간 점을 구해서 폴리곤 내부에 존재하는지 검사하여
			// 존재하지 않으면 해당 마스크 영역을 0으로 채운다.(폴리곤 외부)
			Point2 insert_point = new Point2();
			// Integer midpoint of the span, e.g. start 10, end 15 gives 12. Testing one point
			// decides the whole span, because the span contains no crossing.
			insert_point.x = start_x + (end_x - start_x) / 2;
			insert_point.y = src.y;
			if (insidePolygon(insert_point, polygon, polygon_size) == false) {
				int mask_index;
				while (start_x < end_x && start_x < src.x + width) {
					// Row offset times width plus column offset. Example: mask origin y 3, width
					// 100, mask_y 4, start_x 7, src.x 5 gives 1*100 + 2 = 102.
					mask_index = Math.round((mask_y - mask_origin.y) * width + (start_x - src.x));
					if (mask_len <= mask_index) {
						Log.d(".......", String.format("insideDistanceEnd BREAK : (%d %d) %d %d", mask.length, mask_index, start_x, width));
						break;
					}
					mask[mask_index] = 0;
					start_x++;
				}
			}
			start_x = end_x;
		}

		// 마지막 시작 점 이후의 range 검사 및 폴리곤 외부 마스크를 0으로 채운다.
		if (start_x < (int) src.x + width) {
			// The row ends at src.x + width, exclusive.
			int end_x = (int) src.x + width;
			Point2 insert_point;
			insert_point = new Point2();
			insert_point.x = start_x + (end_x - start_x) / 2;
			insert_point.y = src.y;
			if (insidePolygon(insert_point, polygon, polygon_size) == false) {
				int mask_x = start_x;
				int mask_index;
				while (mask_x < end_x) {
					mask_index = Math.round((mask_y - mask_origin.y) * width + (mask_x - src.x));
					if (mask_len <= mask_index) {
						Log.d(".......", String.format("insideDistanceEnd BREAK : (%d %d) %d %d", mask.length, mask_index, mask_x, width));
						break;
					}
					mask[mask_index] = 0;
					mask_x++;
				}
			}
		}

		// 마스크 원점의 y가 마지막 시작 x 위치보다 크면 마스크의 첫번째 라인을 0으로 채운다.
		if (mask_origin.y > start_x) {
			for (int i = 0; i < width; i++)
				mask[i] = 0;
		}
	}

	/**
	 * Per-pixel test of every mask cell in row-major order. mask must hold at least
	 * count_width*count_height entries.
	 */
	void insidePolygonCutter1(int[] mask, int count_width, int count_height, Point2 origin, Point2[] polygon, int polygon_size) {
		Point2 src = new Point2();
		for (int i = 0; i < count_width; i++) {
			for (int j = 0; j < count_height; j++) {
				src.x = i + origin.x;
				src.y = j + origin.y;
				if (insidePolygon(src, polygon, polygon_size) == false) {
					mask[j * count_width + i] = 0;
				}
			}
		}
	}

// test
	void insideTestCutter(Point2[] cutter, int cutter_size) {
		int index1 = 0, index2 = 0;
		for (int i = 0; i < cutter_size - 2; i++) {
			Segment line1 = GetLine(i, cutter, cutter_size);
			for (int j = 3; j < i; j++) {
				Segment line2 = GetLine(j, cutter, cutter_size);
				if (intersectLine(line2, line1)) {
					index1 = i;
					index2 = j;
					break;
				}
			}
			if (index1 > 0) break;
		}
		Log.d("........", String.format("INTERSECT CUTTER : %d %d", index2, index1));

	}


// 선과 선의 교차점이 존재하는지 판단한다.
	boolean intersectLine(Segment line1, Segment line2) {
		// The segments only fail to meet when both endpoints lie strictly on the same side of the
		// other line. Touching or collinear overlap counts as a crossing.
		if ((intersectPoint(line1.start, line1.end, line2.start) * intersectPoint(line1.start, line1.end, line2.end)) > 0) return false;
		if ((intersectPoint(line2.start, line2.end, line1.start) * intersectPoint(line2.start, line2.end, line1.end)) > 0) return false;
		return true;
	}

	/**
	 * Same test as intersectLine, with the four side values logged.
	 */
	boolean intersectLine1(Segment line1, Segment line2) {
		int n1 = intersectPoint1(line1.start, line1.end, line2.start);
		int n2 = intersectPoint1(line1.start, line1.end, line2.end);
		int n3 = intersectPoint1(line2.start, line2.end, line1.start);
		int n4 = intersectPoint1(line2.start, line2.end, line1.end);
Log.d(".......", String.format("INTERSECTION LINE %d %d %d %d", n1, n2, n3, n4));
		if ((n1 * n2) > 0) return false;
		if ((n3 * n4) > 0) return false;
		return true;
	}

	/**
	 * Returns 1 or -1 for the side of the line p1-p2 that p3 lies on. For collinear points it
	 * returns -1 behind p1, 1 beyond p2, and 0 when p3 is on the segment.
	 */
	int intersectPoint(Point2 p1, Point2 p2, Point2 p3) {
		// line
		float x1 = p2.x - p1.x;
		float y1 = p2.y - p1.y;
		// point
		float x2 = p3.x - p1.x;
		float y2 = p3.y - p1.y;

		// 외적의 부호로 선에 대한 점의 방향을 판단한다.
		if ((x1 * y2) > (y1 * x2)) return 1;
		if ((x1 * y2) < (y1 * x2)) return -1;
		// p3가 p1 뒤쪽에 있다.
		if ((x1 * x2 < 0) || (y1 * y2 < 0)) return -1;
		// p3가 p2보다 멀리 있다.
		if ((x1 * x1) + (y1 * y1) < (x2 * x2) + (y2 * y2)) return 1;

		return 0;
	}

	/**
	 * Same as intersectPoint, with each intermediate value logged.
	 */
	int intersectPoint1(Point2 p1, Point2 p2, Point2 p3) {
		// line
		float x1 = p2.x - p1.x;
		float y1 = p2.y - p1.y;
		// point
		float x2 = p3.x - p1.x;
		float y2 = p3.y - p1.y;

		Log.d(".......", String.format("intersectPoint1 %f %f %f", x1, p2.x, p1.x));
		Log.d(".......", String.format("intersectPoint2 %f %f %f", y1, p2.y, p1.y));
		Log.d(".......", String.format("intersectPoint3 %f %f %f", x2, p3.x, p1.x));
		Log.d(".......", String.format("intersectPoint4 %f %f %f", y2, p3.y, p1.y));

		// 외적의 부호로 선에 대한 점의 방향을 판단한다.
		Log.d(".......", String.format("intersectPoint. %f > %f", x1 * y2, y1 * x2));
		if ((x1 * y2) > (y1 * x2)) return 1;
		Log.d(".......", String.format("intersectPoint. %f < %f", x1 * y2, y1 * x2));
		if ((x1 * y2) < (y1 * x2)) return -1;
		Log.d(".......", String.format("intersectPoint. %f < %f", x1 * x2, y1 * y2));
		// p3가 p1 뒤쪽에 있다.
		if ((x1 * x2 < 0) || (y1 * y2 < 0)) return -1;
		Log.d(".......", String.format("intersectPoint. %f < %f", (x1 * x1) + (y1 * y1), (x2 * x2) + (y2 * y2)));
		// p3가 p2보다 멀리 있다.
		if ((x1 * x1) + (y1 * y1) < (x2 * x2) + (y2 * y2)) return 1;

Log.d(".......", String.format("intersectPoint. %d", 0));
		return 0;
	}
}
