// Stand-in for Apache Cordova 2.x's cordova.js: the page's side of the bridge that
// stubs/org/apache/cordova/CordovaWebView exposes as _cordovaNative.
var cordova = (function () {
    var callbacks = {}, nextId = 0;

    // result: {status: 0 no result yet, 1 OK, higher a failure; message; keepCallback}
    function callbackFromNative(callbackId, result) {
        var callback = callbacks[callbackId];
        if (!callback) return;
        if (result.status == 1 && callback.success) callback.success(result.message);
        if (result.status > 1 && callback.fail) callback.fail(result.message);
        if (!result.keepCallback) delete callbacks[callbackId];
    }

    return {
        callbackFromNative: callbackFromNative,
        exec: function (success, fail, service, action, args) {
            var callbackId = service + (nextId++);
            callbacks[callbackId] = { success: success, fail: fail };
            var result = _cordovaNative.exec(service, action, callbackId, JSON.stringify(args || []));
            if (result) callbackFromNative(callbackId, JSON.parse(result));
        }
    };
})();
