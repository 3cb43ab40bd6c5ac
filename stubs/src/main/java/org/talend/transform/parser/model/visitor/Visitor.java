// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model.visitor;

import org.talend.transform.parser.model.ModelAllType;
import org.talend.transform.parser.model.ModelAnyType;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelBinaryType;
import org.talend.transform.parser.model.ModelBooleanType;
import org.talend.transform.parser.model.ModelChoiceType;
import org.talend.transform.parser.model.ModelDateType;
import org.talend.transform.parser.model.ModelDecimalType;
import org.talend.transform.parser.model.ModelElement;
import org.talend.transform.parser.model.ModelElementStructure;
import org.talend.transform.parser.model.ModelFloatType;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.model.ModelIntegerType;
import org.talend.transform.parser.model.ModelMapType;
import org.talend.transform.parser.model.ModelSequenceType;
import org.talend.transform.parser.model.ModelStringType;
import org.talend.transform.parser.model.ModelTypeStructure;

/** Called back by a model object's accept with the visited object's own kind. */
public interface Visitor {

    Visitor visit(ModelFolder folder);

    Visitor visit(ModelElementStructure structure);

    Visitor visit(ModelTypeStructure structure);

    Visitor visit(ModelSequenceType type);

    Visitor visit(ModelChoiceType type);

    Visitor visit(ModelAllType type);

    Visitor visit(ModelElement element);

    Visitor visit(ModelAttribute attribute);

    Visitor visit(ModelIntegerType type);

    Visitor visit(ModelStringType type);

    Visitor visit(ModelBooleanType type);

    Visitor visit(ModelDateType type);

    Visitor visit(ModelDecimalType type);

    Visitor visit(ModelFloatType type);

    Visitor visit(ModelBinaryType type);

    Visitor visit(ModelAnyType type);

    Visitor visit(ModelMapType type);
}
