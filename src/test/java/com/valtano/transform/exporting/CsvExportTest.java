/*
 * Builds the S-to-T map through makeMap, exports structure S, map M and M's first input map
 * element as CSV into string writers, closes the runtime, then compares the text.
 */
package com.valtano.transform.exporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.struct.StructNodeImpl;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/** A structure and a map as CSV */
class CsvExportTest
{
    @Test
    void structureMapAndMapElementAsCsv() throws Exception
    {
        AppRuntimeImpl rt = ExporterAvroTest.makeMap("CsvExportTest", "XML");
        StringWriter s = new StringWriter(), m = new StringWriter(), e = new StringWriter();
        ((StructNodeImpl)rt.findMainNode("/CsvExportTest/Structures/S")).exportToCsv(s);
        MapNodeImpl map = (MapNodeImpl)rt.findMainNode("/CsvExportTest/Maps/M");
        map.exportToCsv(m);
        ((MapElemNode)map.getInputMapElem().getChildAt(0)).exportToCsvWithExpr(e, true, true);
        rt.close();
        // The repeating item shows as "Loop: at least 0" and the other elements as Optional; the
        // root has type None.
        assertEquals("Path,Type,Occurs,Description\n/order,None,Optional,\n/order/id,Integer,Optional,\n"
            + "/order/item,String,Loop: at least 0,\n", s.toString());
        // The auto-added loop expression contains quotes, so its field is wrapped in quotes and
        // each inner quote is doubled.
        assertEquals("Input Map Element,Expression Type,Output Map Element,Mapping Expression\n"
            + "order,Loop,po,\"SimpleLoop([autoAdded=\"\"true\"\"],in$/order,{Filter},{Sort Keys},{Contexts})\"\n"
            + "order/id,Value,po/number,(default mapping)\n", m.toString());
        // The single-element export has no header row and two more, empty, columns than the map
        // rows.
        assertEquals("order/id,,Value,po/number,,(default mapping)\n", e.toString());
    }
}
