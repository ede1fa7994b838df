package de.is2.sign.service.rest.json;

/**
 * The part every answer of the backend has: error is 0 on success.
 */
public class JSONBasicResult {
	private Integer error;

	public Integer getError() {
		return error;
	}

	public void setError(Integer error) {
		this.error = error;
	}
}
