/*
 * Holds the measurements for one node: service time, garbage-collection statistics, heap and
 * non-heap memory figures, a list of service times as strings and a total execution time. Each
 * value can be read or written directly, since most fields are public, or through the matching
 * getter and setter, which copy values without any checks. Numeric fields start at -21 and keep it
 * until a setter or a direct write replaces them.
 */
import java.util.ArrayList;

class PerJavaNodeResult {

	public double serviceTime, averageGcPause, gcFrequency, gcPercentage;
	/**
	 * threadDetails has no accessor and is not set in the constructor, so it stays null unless
	 * written directly.
	 */
	public String identifier, threadDetails;
	public double heapCommitted, heapMax, heapUsed, nonHeapCommitted,nonHeapMax, nonHeapUsed;
	/**
	 * Stays null until setServiceTimesArrayList is called, so callers of the getter must handle
	 * null.
	 */
	public ArrayList<String> serviceTimesArrayList = null;
	/**
	 * Package-private, unlike the other fields, so code outside the package reaches it only
	 * through its getter and setter.
	 */
	double totalExecutionTimePerNode;

	public PerJavaNodeResult() {
		this.serviceTime = -21;
		this.averageGcPause = -21;
		this.gcFrequency = -21;
		this.gcPercentage = -21;
		this.heapCommitted = -21;
		this.heapMax = -21;
		this.heapUsed = -21;
		// Placeholder identifier that stays until setIdentifier replaces it.
		this.identifier = new String("notInitialised");
		this.nonHeapCommitted = -21;
		this.nonHeapMax = -21;
		this.nonHeapUsed = -21;
		this.totalExecutionTimePerNode = -21;
	}

	public void setServiceTime(double serviceTime) {
		this.serviceTime = serviceTime;
	}

	public double getServiceTime() {
		return serviceTime;
	}

	public void setAverageGcPause(double averageGcPause) {
		this.averageGcPause = averageGcPause;
	}

	public double getAverageGcPause() {
		return averageGcPause;
	}

	public void setGcFrequency(double gcFrequency) {
		this.gcFrequency = gcFrequency;
	}

	public double getGcFrequency() {
		return gcFrequency;
	}

	public void setGcPercentage(double gcPercentage) {
		this.gcPercentage = gcPercentage;
	}

	public double getGcPercentage() {
		return gcPercentage;
	}

	public void setHeapCommitted(double heapCommitted) {
		this.heapCommitted = heapCommitted;
	}

	public double getHeapCommitted() {
		return heapCommitted;
	}

	public void setHeapMax(double heapMax) {
		this.heapMax = heapMax;
	}

	public double getHeapMax() {
		return heapMax;
	}

	public void setHeapUsed(double heapUsed) {
		this.heapUsed = heapUsed;
	}

	public double getHeapUsed() {
		return heapUsed;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setNonHeapCommitted(double nonHeapCommitted) {
		this.nonHeapCommitted = nonHeapCommitted;
	}

	public double getNonHeapCommitted() {
		return nonHeapCommitted;
	}

	public void setNonHeapMax(double nonHeapMax) {
		this.nonHeapMax = nonHeapMax;
	}

	public double getNonHeapMax() {
		return nonHeapMax;
	}

	public void setNonHeapUsed(double nonHeapUsed) {
		this.nonHeapUsed = nonHeapUsed;
	}

	public double getNonHeapUsed() {
		return nonHeapUsed;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through this
	 * object.
	 */
	public void setServiceTimesArrayList(ArrayList<String> serviceTimesArrayList) {
		this.serviceTimesArrayList = serviceTimesArrayList;
	}

	public void setTotalExecutionTimePerNode(double totalNodeExecutionTime) {
		this.totalExecutionTimePerNode = totalNodeExecutionTime;

	}


	public ArrayList<String> getServiceTimesArrayList() {
		return serviceTimesArrayList;
	}

	public double getTotalExecutionTimePerNode() {
		return totalExecutionTimePerNode;
	}

}
