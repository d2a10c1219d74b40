/*
 * Combo-box property for no-code forms that accepts item names missing from its option list:
 * lookups by name fall back to the URL-decoded name itself, so free text still displays. When
 * input is required, it replaces the platform's required-input validator with a no-code one. It
 * also keeps a separate no-code default value string, allows null and reports no multi-select.
 */
package kd.bos.nocode.ext.property;

import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.validate.NoCodeRequiredValidator;
import kd.bos.nocode.property.INoCodeComboProp;

public class NoCodeComboProp extends ComboProp implements NoCodeProp, INoCodeComboProp {
	
	private static final Log logger = LogFactory.getLog(NoCodeComboProp.class);

	private static final long serialVersionUID = 4301567940143060512L;

	private String noCodeDefValue;


	public List<ValueMapItem> getFormattedValueMapItemList(String name) {
		ValueMapItem mapItem = super.getValueMapItemByName(name);

		// A missing item becomes one synthetic entry with an empty value and the decoded name as
		// both name and caption, so "a%20b" gives a b; if decoding fails the raw name is used, and
		// the list always holds exactly one element.
		if (Objects.isNull(mapItem)) {
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				logger.error("illegal decode: UTF-8");
			}
			mapItem = new ValueMapItem("", name, new LocaleString(name));
		}
		return Lists.newArrayList(mapItem);
	}

	public boolean isEnableNull() {
		return true;
	}

	@Override
	public List<AbstractValidator> getValidators() {
		List<AbstractValidator> validators = super.getValidators();

		// Only must-input fields get the replacement, and removing the platform validator first
		// keeps the field from being checked twice.
		if (isMustInput()) {
			// 去掉平台的校验器
			validators.removeIf(RequiredValidator.class::isInstance);
			NoCodeRequiredValidator requiredValidator = new NoCodeRequiredValidator(getCompareProp(), this.getName(),
					getDisplayName().toString(), getValueComparator());
			validators.add(requiredValidator);
		}
		return validators;
	}

	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		calcDefaultValue(model, dataEntity, rowIndex, this);


	}

	@SimplePropertyAttribute
	@Override
	public String getNoCodeDefValue() {
		return noCodeDefValue;
	}

	public void setNoCodeDefValue(String noCodeDefValue) {
		this.noCodeDefValue = noCodeDefValue;
	}

	@Override
	public String getItemByName(String name) {
		String itemName = super.getItemByName(name);
		if (StringUtils.isNotEmpty(itemName)) {
			return itemName;
		}
		// A null or empty result from the option list falls back to decoding; URLDecoder turns +
		// into a space, and a malformed escape such as %zz throws IllegalArgumentException, which
		// is logged before the undecoded name is returned.
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			logger.error("illegal decode: UTF-8");
		}
		return name;
	}

	/**
	 * 下拉不支持多选
	 */
	public boolean isMultiSelect() {
		return false;
	}
	
}
