// The game top and soft top pages: the apps of the page's appType, and the download manager.
var api = appTop;
var apps = [];
document.body.innerHTML = '<h1>' + document.title + ' <button onclick="api.close()">Close</button></h1>' +
  '<ul id="apps"><li>Loading...</li></ul><div id="manager" hidden>' +
  '<h2>Downloading</h2><ul id="downloading"></ul><h2>Not installed</h2><ul id="notInstalled"></ul>' +
  '<button onclick="api.delAllPackage(); callbackRefresh()">Delete all packages</button></div>';

function down(a) { api.down(api.getAppChannelId(), api.getAppCid(), a.url, a.package_name, a.name); }
function delPackage(a) { api.delPackage(a.package_name, a.name); }

function names(id, json) {
  var list = document.getElementById(id);
  list.innerHTML = "";
  (JSON.parse(json) || []).forEach(function (a) {
    var item = document.createElement("li");
    item.textContent = a.name || a.package_name;
    list.appendChild(item);
  });
  if (!list.firstChild) list.innerHTML = "<li>None</li>";
}

function callbackRefresh() {
  var list = document.getElementById("apps");
  list.innerHTML = "";
  apps.forEach(function (app) { list.appendChild(appLine(app, true)); });
  if (!apps.length) list.innerHTML = "<li>Nothing to show.</li>";
  if (api.isDownloadManage()) {
    document.getElementById("manager").hidden = false;
    names("downloading", api.getDownLoadingPackages());
    names("notInstalled", api.getNotInstallPackages());
  }
}

get("apps?type=" + appType, function (list) { apps = list; callbackRefresh(); }, function () {
  var cached = appType == "game" ? api.getCacheDefaultData() : null;
  apps = cached ? JSON.parse(cached) : [];
  callbackRefresh();
});
