// The page's start: Startup.init, then Startup.showApp, and what the app hands to the page.
var Harmonie = { app: {
    show: function (text) {
        var line = document.createElement("p");
        line.textContent = text;
        document.body.appendChild(line);
    },
    setURLToBrowse: function (url) { Harmonie.app.show("URL to browse: " + url); },
    setFileToUpload: function (path) { Harmonie.app.show("File to upload: " + path); }
} };

document.addEventListener("DOMContentLoaded", function () {
    cordova.exec(function (info) {
        Harmonie.app.show("harmon.ie " + info.deviceInfo.version);
        cordova.exec(null, function (e) { console.error(e.message); }, "Startup", "showApp", [{}]);
    }, function (e) { console.error(e.message); }, "Startup", "init", [{}]);
});
