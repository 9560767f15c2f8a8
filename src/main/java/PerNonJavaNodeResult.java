/**
 * Holds service time, CPU utilization and disk, network and virtual-memory counters for one node;
 * the constructor sets each to -21 except virtualMemoryUsage, which keeps Java's default of 0.
 */
class PerNonJavaNodeResult {
	public double serviceTime, cpuUtilization;
	public int diskRead, diskWrite, networkRead, networkWrite, virtualMemoryUsage;

	public PerNonJavaNodeResult() {
		this.serviceTime = -21;
		this.cpuUtilization = -21;
		this.diskRead = -21;
		this.diskWrite = -21;
		this.networkRead = -21;
		this.networkWrite = -21;
	}

	public void setServiceTime(double serviceTime) {
		this.serviceTime = serviceTime;
	}

	public void setCpuUtilization(double cpuUtilization) {
		this.cpuUtilization = cpuUtilization;
	}

	public double getServiceTime() {
		return serviceTime;
	}

	public double getCpuUtilization() {
		return cpuUtilization;
	}
}
