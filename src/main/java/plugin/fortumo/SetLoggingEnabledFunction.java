/*
 * Exposes setLoggingEnabled to Lua under that name; invoke forwards the Lua state to the loader's
 * method and returns its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class SetLoggingEnabledFunction implements NamedJavaFunction
	{
		final LuaLoader loader;

		SetLoggingEnabledFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public String getName()
		{
			return "setLoggingEnabled";
		}

		public int invoke(LuaState L)
		{
			return loader.setLoggingEnabled(L);
		}
	}
