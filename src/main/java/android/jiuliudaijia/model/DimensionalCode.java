/*
 * Serializable wrapper around one string, dimensionalCode, that is read and written through one
 * getter and one setter.
 */
package android.jiuliudaijia.model;

import java.io.Serializable;

public class DimensionalCode implements Serializable{

	private static final long serialVersionUID = -7446013553098951852L;
	
	String dimensionalCode;

	public String getDimensionalCode() {
		return dimensionalCode;
	}

	public void setDimensionalCode(String dimensionalCode) {
		this.dimensionalCode = dimensionalCode;
	}
	
}
