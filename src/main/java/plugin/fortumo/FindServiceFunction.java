/*
 * Exposes findService to Lua under that name; invoke hands the whole Lua state to the loader's
 * findService and returns its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class FindServiceFunction implements NamedJavaFunction
	{
		final LuaLoader loader;

		FindServiceFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public String getName()
		{
			return "findService";
		}

		public int invoke(LuaState L)
		{
			return loader.findService(L);
		}
	}
