/*
 * Lua-callable setter that delegates to setRequestAttribute with the name "productName" and type
 * code 0, returning its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class ProductNameFunction implements JavaFunction
	{
		final LuaLoader loader;

		ProductNameFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public int invoke(LuaState L)
		{
			return loader.setRequestAttribute(L, "productName", 0);
		}
	}
