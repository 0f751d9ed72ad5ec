package plugin.fortumo;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class SetIconFunction implements JavaFunction
	{
		final LuaLoader loader;

		SetIconFunction(LuaLoader loader)
		{
			this.loader = loader;
		}

		public int invoke(LuaState L)
		{
			// Attribute names and type codes must agree with setRequestAttribute.
			return loader.setRequestAttribute(L, "icon", 2);
		}
	}
