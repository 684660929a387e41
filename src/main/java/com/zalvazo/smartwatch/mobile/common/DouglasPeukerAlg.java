/*
 * Simplifies a LocationInfo track by the Douglas–Peucker method. For each span it finds the
 * interior point farthest from the line joining the span's ends. If that distance reaches the
 * tolerance, the span is split there; otherwise every interior point is dropped. Spans wait on an
 * explicit stack of two parallel index lists. Distances are in degrees, with longitude scaled by
 * the cosine of mean latitude. A list under three points is returned as the same object.
 */
package com.zalvazo.smartwatch.mobile.common;

import com.zalvazo.smartwatch.mobile.data.mode.LocationInfo;

import java.util.ArrayList;
import java.util.List;

public class DouglasPeukerAlg {

	// half a degree in radians, applied to the sum of two latitudes
	private static final double HALF_DEGREE_TO_RAD = 0.008726646259971648;
	// equatorial circumference of the earth in metres
	private static final double EARTH_CIRCUMFERENCE = 4.007501668557849E07;

	public static List<LocationInfo> GDouglasPeucker(
			List<LocationInfo> source, float kink) {
		List<LocationInfo> r = source;
		List<Integer> index = new ArrayList<Integer>();
		List<Integer> sig_start = new ArrayList<Integer>();
		List<Integer> sig_end = new ArrayList<Integer>();
		if (source.size() >= 3) {
			// count,number of points
			int n_source = source.size();
			// distance tolerance, converted from metres to degrees
			double band_sqr = kink * 360.0 / EARTH_CIRCUMFERENCE;
			band_sqr *= band_sqr;
			int n_stack, n_dest;
			// variable declarations
			int start, end, i, sig;// 记录当前的处理区间，以及最大偏差的点序号
			double max_dev_sqr, siq_dev_sqr;
			double x12, y12, x13, y13, d13, x23, y23, d23;
			double seg_len_sqr;
			n_stack = 0;
			n_dest = 0;

			sig_start.add(n_stack, 0);// 设定整条曲线的起止index
			sig_end.add(n_stack, n_source - 1);
			n_stack++;
			// 从曲线头至尾，及每迭代一次后才取一个堆栈的值进循环

			while (n_stack > 0) {
				start = sig_start.get(n_stack - 1);// 当前处理区间起始index
				end = sig_end.get(n_stack - 1);// 当前处理区间末尾index
				n_stack--;

				if ((end - start) > 1) {
					x12 = source.get(end).getLongitude() - source.get(start).getLongitude();
					y12 = source.get(end).getLatitude() - source.get(start).getLatitude();
					// Wraps across the antimeridian: 179 minus -179 is 358, which becomes 2.
					if (Math.abs(x12) > 180) {
						x12 = 360 - Math.abs(x12);
					}
					// HALF_DEGREE_TO_RAD times the sum of two latitudes is their mean in radians;
					// at 60 degrees the cosine 0.5 halves the longitude gap.
					x12 *= Math.cos(HALF_DEGREE_TO_RAD
							* (source.get(end).getLatitude() + source.get(start)
									.getLatitude()));
					seg_len_sqr = x12 * x12 + y12 * y12;// 区间线段
												// 长度的平方
					max_dev_sqr = -1;
					sig = start;

					for (i = start + 1; i < end; i++) {
						x13 = source.get(i).getLongitude() - source.get(start).getLongitude();
						y13 = source.get(i).getLatitude() - source.get(start).getLatitude();
						if (Math.abs(x13) > 180) {
							x13 = 360 - Math.abs(x13);
						}
						x13 *= Math.cos(HALF_DEGREE_TO_RAD
								* (source.get(i).getLatitude() + source.get(start)
										.getLatitude()));

						d13 = x13 * x13 + y13 * y13;

						x23 = source.get(i).getLongitude() - source.get(end).getLongitude();
						y23 = source.get(i).getLatitude() - source.get(end).getLatitude();
						if (Math.abs(x23) > 180) {
							x23 = 360 - Math.abs(x23);
						}
						x23 *= Math.cos(HALF_DEGREE_TO_RAD
								* (source.get(i).getLatitude() + source.get(end)
										.getLatitude()));
						d23 = x23 * x23 + y23 * y23;

						// A point past the end is measured to the end, one past the start to the
						// start, otherwise by perpendicular distance via the cross product. If
						// start and end coincide, seg_len_sqr is 0 and a first branch always
						// holds, so that division is never reached.
						if (d13 >= (seg_len_sqr + d23)) {// PD中的d平方
							siq_dev_sqr = d23;
						} else if (d23 >= (seg_len_sqr + d13)) {
							siq_dev_sqr = d13;
						} else {
							siq_dev_sqr = (x13 * y12 - y13 * x12)
									* (x13 * y12 - y13 * x12)
									/ seg_len_sqr;
						}
						if (siq_dev_sqr > max_dev_sqr) {
							sig = i;// 中间点index
							max_dev_sqr = siq_dev_sqr;// 该点的偏离程度
						}
					}

					// Only start is recorded; end becomes the start of a later span or is added at
					// the very end.
					if (max_dev_sqr < band_sqr){/*start....end*/
						index.add(n_dest, start);// 处理区间起点index记录
						n_dest++;
					}else{ /*start....sig....end*/
						// The left half is pushed last so it is popped first, keeping recorded
						// indices ascending.
						n_stack++;
						sig_start.add(n_stack - 1, sig);// mstack记录此次处理区间起止index
						sig_end.add(n_stack - 1, end);
						n_stack++;
						sig_start.add(n_stack - 1, start);
						sig_end.add(n_stack - 1, sig);
					}
				} else {/*end=start+1*/
					index.add(n_dest, start);
					n_dest++;
				}
			}
			// No span records its own end, so the last point is added once here.
			index.add(n_dest, n_source - 1);// 最后点尾点index进栈
			n_dest++;
			// 重组精简后的点坐标组
			r = new ArrayList<LocationInfo>();
			for (int k = 0; k < n_dest; k++) {
				r.add(source.get((index.get(k))));
			}
		}

		return r;
	}
}
