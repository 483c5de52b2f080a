/*
 * Declares the three scripting variables the geocode tag sets in the page context, each available
 * after the tag ends, typed Integer or Double to match the stored values.
 */
package com.cj.google;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class geoVariables extends TagExtraInfo {
	public VariableInfo[] getVariableInfo(TagData data) {

		VariableInfo status = new VariableInfo("status", "java.lang.Integer", true, VariableInfo.AT_END);
		VariableInfo latitude = new VariableInfo("latitude", "java.lang.Double", true, VariableInfo.AT_END);
		VariableInfo longitude = new VariableInfo("longitude", "java.lang.Double", true, VariableInfo.AT_END);

		return new VariableInfo[] { status, latitude, longitude};
	}

}
