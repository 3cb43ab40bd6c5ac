package com.valtano.transform.codegen;

// Marker interface for code generation that requires SQL
public interface RequiresSqlCodeGen
{
}
