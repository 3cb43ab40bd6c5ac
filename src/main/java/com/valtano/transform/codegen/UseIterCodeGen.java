package com.valtano.transform.codegen;

// Marker interface for code generation that uses iteration
public interface UseIterCodeGen
{
}
