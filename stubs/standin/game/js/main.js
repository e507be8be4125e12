// Sample game for the entry-server stand-in: asks the launcher for its config, then signs in.
var Main = (function () {
    function Main() {
        egret.ExternalInterface.addCallback("sendToJS_ReadConfigResult", function (msg) {
            var config = JSON.parse(msg);
            egret.ExternalInterface.call("sendToNative_closeSplash", "");
            egret.ExternalInterface.call("sendToNative", JSON.stringify({ action: "Login" }));
        });
        egret.ExternalInterface.addCallback("sendToJS_LoginResult", function (msg) {
            var result = JSON.parse(msg);
            if (result.code === "0") {
                egret.ExternalInterface.call("sendToNative_userLogin", result.userId);
            }
        });
        egret.ExternalInterface.call("sendToNative", JSON.stringify({ action: "ReadConfig" }));
    }
    return Main;
}());
