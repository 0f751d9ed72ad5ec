/*
 * Holds one achievement's progress as current and total steps, converting between steps and a 0 to
 * 100 percentage. A static list acts as a registry: register appends, and get returns the first
 * entry whose name matches.
 */
package com.fentario.cags.android.ggs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementDefinition {
	
	protected String name;
	protected boolean incremental;
	protected int currentSteps, totalSteps;
	
	public AchievementDefinition(String name, boolean incremental, int currentSteps, int totalSteps){
		this.name = name;
		this.incremental = incremental;
		this.currentSteps = currentSteps;
		this.totalSteps = totalSteps;
	}
	
	public String getName(){
		return name;
	}
	
	public boolean isIncremental(){
		return incremental;
	}
	
	public int getCurrentSteps(){
		return currentSteps;
	}
	
	public int getTotalSteps(){
		return totalSteps;
	}
	
	public float getPercentComplete(){
		// With 3 of 4 steps this gives 75.0. With totalSteps 0 the float division gives NaN or
		// Infinity instead of throwing.
		return ((float)currentSteps * 100.0f / (float)totalSteps);
	}
	
	public void setPercentComplete(float percent){
		// Rounds to the nearest step. For 50 percent of 7 steps, 3.5 rounds to 4.
		currentSteps = Math.round((percent * 0.01f) * (float)totalSteps);
	}
	
	public boolean isUnlocked(){
		return (currentSteps >= totalSteps);
	}
	
	
	protected static List<AchievementDefinition> definitions = new ArrayList<AchievementDefinition>();
		
	public static void register(AchievementDefinition definition){
		definitions.add(definition);
	}
	
	/**
	 * A linear scan returning the first match, so an earlier-registered entry wins when a name is
	 * registered twice.
	 */
	public static AchievementDefinition get(String name){
		Iterator<AchievementDefinition> i = definitions.iterator();
		
		while (i.hasNext()){
			AchievementDefinition current = i.next();
			if (current.getName().equals(name))
				return current;
		}
		
		return null;
	}
	
}
