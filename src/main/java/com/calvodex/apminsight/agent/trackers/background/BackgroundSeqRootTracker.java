/*
 * Roots a background sequence. The tracker names its sequence from the intercepted class and
 * method, marks itself as holding a metric, and on metric generation records its own duration into
 * a response-time metric, as an erroneous sample when the tracker failed.
 */
package com.calvodex.apminsight.agent.trackers.background;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.sequence.SequenceType;
import com.calvodex.apminsight.agent.trackers.AbstractRootTracker;

public class BackgroundSeqRootTracker extends AbstractRootTracker {

	public BackgroundSeqRootTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
		super(pointcutProperties, thiz, args);
	}

	@Override
	public SequenceType getSequenceType() {
		return SequenceType.BACKGROUND;
	}

	@Override
	protected String assignSequenceName() {
		String interceptedClzName = pointcutProperties.getInterceptedClassName();
		try{
			// A class name a/b/Worker with method run gives Worker.run. With no slash, lastIndexOf
			// returns -1, so substring(0) keeps the whole class name.
			seqName = interceptedClzName.substring(interceptedClzName.lastIndexOf('/') + 1) + '.' + pointcutProperties.getInterceptedMethodName();
		}
		catch(Exception e){
			seqName = interceptedClzName;
		}
		// Set only here in this class, so generateMetric and isMetricHolded report a metric only
		// once a name has been assigned.
		hasMetric = true;
		return seqName;
	}

	@Override
	public String getSequenceNameSpace() {
		return getSequenceType().getSequenceNamespacePrefix() + getSequenceName();
	}

	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childTrackersDuration, MetricData metricData) {
		if (hasMetric) {
			// metricData must be a ResponseTimeMetric here, or the cast throws.
			if (isErroneous()) {
				((ResponseTimeMetric) metricData).recordErroneousData(getDuration());
			} else {
				((ResponseTimeMetric) metricData).recordData(getDuration());
			}
		}
		return hasMetric;
	}

	@Override
	public boolean isMetricHolded() {
		return hasMetric;
	}

	@Override
	public String getContextPath() {
		return "";
	}

}
