/*
 * Base for model objects whose numeric id starts at 0.
 */
package jp.ralravex.smaad.util.model;

abstract public class Entity {
	public long id;
	public Entity(){
		id=0;
	}
}
