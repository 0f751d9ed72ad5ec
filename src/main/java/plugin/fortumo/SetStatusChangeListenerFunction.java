/*
 * Exposes setStatusChangeListener to Lua; invoke forwards the Lua state to the loader's
 * setCallback and returns its result count.
 */
package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

class SetStatusChangeListenerFunction implements NamedJavaFunction
	{
		final LuaLoader loader;

		SetStatusChangeListenerFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public String getName()
		{
			return "setStatusChangeListener";
		}

		public int invoke(LuaState L)
		{
			return loader.setCallback(L);
		}
	}
