package plugin;

/**
 * Progress of loading one rectangle of a slide.
 */
public class LoadingStateModel {
	private int currentValue;
	private int total;
	private final int index;

	public LoadingStateModel(int currentValue, int total, int index) {
		this.currentValue = currentValue;
		this.total = total;
		this.index = index;
	}

	/**
	 * The share done, 0 while nothing is known of the total.
	 */
	public double getProgress() {
		// Guards the division: (0, 0) gives 0, and (3, 4) gives 0.75.
		return total == 0 ? 0 : (double) currentValue / total;
	}

	public int getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getIndex() {
		return index;
	}
}
