/*
 * Builds ISAPSegmentField instances whose values come only from the factory arguments, captured by
 * an anonymous class, so each call yields an independent field description that never changes.
 */
package com.valtano.transform.rep.idocs;

import org.talend.sap.model.SAPType;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

public class SapIDocsFactory {

    public static ISAPSegmentField createField(final String name, final SAPType type, final String description,
            final int length, final int offset) {
        return new ISAPSegmentField() {
            @Override
            public String getDataType() {
                // Maps the SAPType to a data type code: BIG_DECIMAL gives DEC, BIG_INTEGER gives
                // NUMC, and STRING and every other type end up as CHAR; a null type throws
                // NullPointerException at the switch.
                switch (type) {
                    case BIG_DECIMAL:
                        return "DEC";
                    case BIG_INTEGER:
                        return "NUMC";
                    case STRING:
                        return "CHAR";
                }

                return "CHAR";
            }

            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public int getLength() {
                return length;
            }

            @Override
            public ISAPSegmentFieldValue getValue(int index) {
                // Fields from this factory carry no value list: the count is zero and any index
                // gives null.
                return null;
            }

            @Override
            public int getValueCount() {
                return 0;
            }

            public boolean isEnum() {
                return false;
            }

            @Override
            public String getName() {
                return name;
            }

            public int getOffset() {
                return offset;
            }

            public SAPType getType() {
                return type;
            }
        };
    }
}
