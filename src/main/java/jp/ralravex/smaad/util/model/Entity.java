package jp.ralravex.smaad.util.model;

abstract public class Entity {
	public long timestamp;
	public Entity(){
		timestamp=0;
	}
}
