package org.drareza.curl.honestbroker.model;

/**
 * The ResultProfile report holds summary statistics of the network ID matches for a given task.
 */
public class ResultProfile {
	/**
	 * Method index.
	 */
	private int methodIndex;

	/**
	 * Total number of network ID matches attempted.
	 */
	private int total;

	/**
	 * Total number of successful network ID matches.
	 */
	private int matching;

	/**
	 * Total number of network ID matches with a probablity of having matched.
	 */
	private int probableMatching;

	/**
	 * Total number of network ID matches with exactly 100% probability.
	 */
	private int eq100;

	/**
	 * Total number of network ID matches with at least 95% probability, but less than 100%.
	 */
	private int ge95lt100;

	/**
	 * Total number of network ID matches with at least 90% probability, but less than 95%.
	 */
	private int ge90lt95;

	/**
	 * Total number of network ID matches with at least 85% probability, but less than 90%.
	 */
	private int ge85lt90;

	/**
	 * Total number of network ID matches with at least 80% probability, but less than 85%.
	 */
	private int ge80lt85;

	/**
	 * Total number of network ID matches with less than 80% probability.
	 */
	private int lt80;

	/**
	 * All counts start at 0. As documented, the six probability bands are contiguous and do not
	 * overlap: exactly 100%, [95,100), [90,95), [85,90), [80,85) and below 80. For example, 95%
	 * counts in ge95lt100 and 89.9% in ge85lt90.
	 */
	public ResultProfile() {
	}

	@Override
	public String toString() {
		return "ResultProfile(" +
				"methodIndex=" + getMethodIndex() +
				", total=" + getTotal() +
				", matching=" + getMatching() +
				", probableMatching=" + getProbableMatching() +
				", eq100=" + getEq100() +
				", ge95lt100=" + getGe95lt100() +
				", ge90lt95=" + getGe90lt95() +
				", ge85lt90=" + getGe85lt90() +
				", ge80lt85=" + getGe80lt85() +
				", lt80=" + getLt80() +
				")";
	}

	public int getMethodIndex() {
		return methodIndex;
	}

	public void setMethodIndex(int methodIndex) {
		this.methodIndex = methodIndex;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * The setters accept any int, including negative values. This class enforces no relation
	 * between total, matching and the band counts.
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	public int getMatching() {
		return matching;
	}

	public void setMatching(int matching) {
		this.matching = matching;
	}

	public int getProbableMatching() {
		return probableMatching;
	}

	public void setProbableMatching(int probableMatching) {
		this.probableMatching = probableMatching;
	}

	public int getEq100() {
		return eq100;
	}

	public void setEq100(int eq100) {
		this.eq100 = eq100;
	}

	public int getGe95lt100() {
		return ge95lt100;
	}

	public void setGe95lt100(int ge95lt100) {
		this.ge95lt100 = ge95lt100;
	}

	public int getGe90lt95() {
		return ge90lt95;
	}

	public void setGe90lt95(int ge90lt95) {
		this.ge90lt95 = ge90lt95;
	}

	public int getGe85lt90() {
		return ge85lt90;
	}

	public void setGe85lt90(int ge85lt90) {
		this.ge85lt90 = ge85lt90;
	}

	public int getGe80lt85() {
		return ge80lt85;
	}

	public void setGe80lt85(int ge80lt85) {
		this.ge80lt85 = ge80lt85;
	}

	public int getLt80() {
		return lt80;
	}

	public void setLt80(int lt80) {
		this.lt80 = lt80;
	}
}
