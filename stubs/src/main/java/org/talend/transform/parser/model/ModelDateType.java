// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/**
 * A date, time or duration, by its format: CCYY-MM-DDThh:mm:ss.sss, CCYY-MM-DD, hh:mm:ss.sss,
 * CCYY, CCYYMM, MM, MMDD, DD or PnYnMnDTnHnMnS.
 */
public class ModelDateType extends ModelPrimitiveType<ModelDateType> {

    public static final String DATE_TIME = "CCYY-MM-DDThh:mm:ss.sss";
    public static final String DATE = "CCYY-MM-DD";
    public static final String TIME = "hh:mm:ss.sss";
    public static final String DURATION = "PnYnMnDTnHnMnS";

    private final String _format;

    public ModelDateType(String format) {
        _format = format;
    }

    public String getFormat() {
        return _format;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
