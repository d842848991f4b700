package jp.ralravex.smaad.endpoint;

enum Environment2 {
    Debug,
    Staging,
    Release;
}
