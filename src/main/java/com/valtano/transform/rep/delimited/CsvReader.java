package com.valtano.transform.rep.delimited;

import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvImportReader;
import org.talend.transform.io.csv.CsvQuoteMode;

/**
 * Reads the sample of a delimited import: each line is a "csv" element of "value" elements.
 * Values may be double-quoted; the delimiter is set before parsing.
 */
public class CsvReader extends CsvImportReader
{
  char _delimiter = ',';

  public CsvReader()
  {
    super(null);
  }

  @Override
  protected CsvConfiguration getConfiguration()
  {
    return new CsvConfiguration(false, false, false, null, String.valueOf(_delimiter), '"', CsvQuoteMode.MINIMAL,
        false, null, null, true, false, null, null, false, false, true, true, null);
  }
}
