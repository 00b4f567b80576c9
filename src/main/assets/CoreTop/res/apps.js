// Shared by the three pages: the app list from the server, each app's state from the page's
// interface object (api), and the buttons that fit that state. A page sets api, down(app) and
// delPackage(app) before it loads its apps.
function get(path, done, fail) {
  var xhr = new XMLHttpRequest();
  xhr.onload = function () { if (xhr.status == 200) { done(JSON.parse(xhr.responseText)); } else { fail(); } };
  xhr.onerror = fail;
  xhr.open("GET", server + path);
  xhr.send();
}

function state(p) {
  if (api.isDownStatus(p)) return "downloading";
  var exists = api.isExistsPackage(p);
  if (api.isInstall(p)) return exists ? "installed, package kept" : "installed";
  return exists && api.isDownSuccess(p) ? "downloaded" : "not downloaded";
}

var actions = {
  "not downloaded": [["Download", function (a) { down(a); }]],
  "downloading": [["Cancel", function (a) { api.delDownLoadingPackage(a.package_name, a.name); }]],
  "downloaded": [["Install", function (a) { api.install(a.package_name); }],
                 ["Delete package", function (a) { delPackage(a); }]],
  "installed": [["Open", function (a) { api.open(a.package_name); }]],
  "installed, package kept": [["Open", function (a) { api.open(a.package_name); }],
                              ["Delete package", function (a) { delPackage(a); }]]
};

// One app's line: its name (a link to its detail screen where link is true), state and buttons.
function appLine(app, link) {
  var line = document.createElement("li");
  var name = document.createElement(link ? "a" : "b");
  name.textContent = app.name;
  if (link) name.href = "detail:" + app.id;
  var st = state(app.package_name);
  line.appendChild(name);
  line.appendChild(document.createTextNode(" " + st + " "));
  actions[st].forEach(function (action) {
    var button = document.createElement("button");
    button.textContent = action[0];
    button.onclick = function () { action[1](app); callbackRefresh(); };
    line.appendChild(button);
  });
  return line;
}
