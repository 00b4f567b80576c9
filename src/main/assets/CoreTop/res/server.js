// The server that the app and its pages talk to: this machine, by default.
var server = "http://127.0.0.1:8089/";
