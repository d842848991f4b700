package jp.ralravex.smaad.util;

// Proguard除外用のマーカー
public interface SAINoProguard {
}
