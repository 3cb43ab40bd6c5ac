package com.valtano.transform.ioconfig;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.DatabaseLookupNode;
import com.valtano.transform.map.MapExprVisitor;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Provides properties definitions for databases used inside a map. The intent is to export this information with properties
 * files. We are processing the database lookup functions to extract the db column name. This name, together with the
 * database project name, is then used to build the database key.
 *
 */
public class MapDatabasePropertiesProvider {

	/**
	 * Returns a Properties objects, using the MapNode AST.
	 * 
	 * @param mapNode
	 *            the map node AST to be processed
	 * @return properties objects mapped by database key.
	 */
	public static Map<String, Properties> getDatabaseProperties(MapNode mapNode) {

		// LinkedHashMap keeps databases in visit order. A repeated database id keeps its first
		// position but takes the last properties put.
		Map<String, Properties> props = new LinkedHashMap<>();
		MapExprVisitor v = new MapExprVisitor();
		
		v.visit(mapNode, c -> setdatabaseProperties(c, props));

		return props;
	}

	private static void setdatabaseProperties(ExprNode exprNode, Map<String, Properties> props) {
		FuncNode funcNode = exprNode.getFunc();
		// Only database lookup functions contribute. Any other expression is skipped.
		if (funcNode != null && funcNode instanceof DatabaseLookupNode) {
			DatabaseLookupNode dbLookupNode = (DatabaseLookupNode)funcNode;
			DatabaseNode dbNode = DatabaseLookupNode.getDatabaseNode(exprNode.getRuntime(), dbLookupNode.getColumn());
			String databaseId = RuntimeSupportDatabase.getDatabaseId(dbLookupNode.getColumn(), dbNode.getProjectNode().getName());
			props.put(databaseId, dbNode.toProperties());
		}
	}
	
}
