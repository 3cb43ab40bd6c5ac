package com.valtano.base;

/**
 * Chooses the class of a type's nodes from the type (its node interface) and a factory type
 * (0 for the factory's default).
 */
public interface NodeTypeFactory
{
    Class getNodeClass(BaseTypeNode type, int factoryType);
}
