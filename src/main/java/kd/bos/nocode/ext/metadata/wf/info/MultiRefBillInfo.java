/*
 * Holds a form id, property name and value for a multi-select reference field, and converts them
 * to and from the text form disp('formId','property','value'). Encoding writes the three fields
 * into that text. Decoding and isInfo both cut the text at the first "@@", trim it and match the
 * same regex. So any string that isInfo accepts is one that decode turns into an object rather
 * than null.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 多选关联单据信息
 * 			用于多选关联单据字段
 * 			格式： disp('formid','key','value')
 * 			"@@" 之后的部分在解析时被忽略
 */
public class MultiRefBillInfo implements Serializable {
	
	private static final long serialVersionUID = -462048449896704175L;
	
	private String formId = null;
	
	private String propertyName = null;
	
	private String value = null;
	
	/**
	 * Groups one and two are lazy and need at least one character; group three is greedy and may
	 * be empty, so disp('f','p','') decodes with an empty value.
	 */
	private static final String INFO_PATTERN = "disp\\('(.+?)','(.+?)','(.*)'\\)";
	
	public MultiRefBillInfo() {
		
	}

	public MultiRefBillInfo(String formId,String propertyName,String value) {
		this.formId = formId;
		this.propertyName = propertyName;
		this.value = value;
	}
	
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * encode info to dispStoreValue
	 */
	public static String encodeMultiRefBillInfo(MultiRefBillInfo info) {
		// String.format writes a null field as the text null, and quotes inside the fields are
		// written unchanged.
		return String.format("%s('%s','%s','%s')", "disp",info.getFormId(),info.getPropertyName(),info.getValue());
	}
	
	/**
	 * decode dispStoreValue into MultiRefBillInfo
	 */
	public static MultiRefBillInfo decodeMultiRefBillInfo(String encodeInfo) {
		if(StringUtils.isBlank(encodeInfo)) {
			return null;
		}
		
		String v = encodeInfo;
		// For disp('bill','name','a')@@x the suffix is dropped, leaving disp('bill','name','a'),
		// which yields bill, name and a; trimming happens only on this path, so without "@@" any
		// surrounding spaces make the match fail.
		if(encodeInfo.indexOf("@@") != -1) {
			v = encodeInfo.substring(0,encodeInfo.indexOf("@@")).trim();
		}
		
		Matcher matcher = InfoPattern.matcher(v);
		if (matcher.matches()) {
			String formId = matcher.group(1);
			String propName = matcher.group(2);
			String value = matcher.group(3);
			return new MultiRefBillInfo(formId,propName,value);
		}
		return null;
	}
	
	public static boolean isInfo(String value) {
		if(StringUtils.isBlank(value)) {
			return false;
		}
		
		String v = value;
		if(value.indexOf("@@") != -1) {
			v = value.substring(0,value.indexOf("@@")).trim();
		}
		
		Matcher matcher = InfoPattern.matcher(v);
		return matcher.matches();
	}
		
	/**
	 * Declared after the methods that use it, which works because static initialisation finishes
	 * before any static method runs and INFO_PATTERN is a compile-time constant.
	 */
	private static final Pattern InfoPattern = Pattern.compile(INFO_PATTERN);

}
