// Shared by pmaUiTree.html and pmaUiTreeCheckboxes.html: the fragment parameters and the calls to the server.
"use strict";

// Reads the fragment parameters; Java's URLEncoder writes spaces as '+'
function readParams() {
	const params = {};
	location.hash.replace(/^#/, "").split("&").forEach(part => {
		const i = part.indexOf("=");
		if (i > 0) {
			params[part.substring(0, i)] = decodeURIComponent(part.substring(i + 1).replace(/\+/g, " "));
		}
	});
	return params;
}

const params = readParams();
let baseUrl = params.serverUrl || "";
if (!baseUrl.endsWith("/")) {
	baseUrl += "/";
}
const sessionId = params.sessionId || "";
const folders = {}; // folder path -> node
// Set by a page that must hear when a folder's contents are shown
let onFolderLoaded = () => {};
// Set by the checkbox page: folders and slides get check boxes
let checkBoxes = false;

function showError(message) {
	const box = document.getElementById("error");
	box.textContent = message;
	box.style.display = "block";
}

// GET api/json/<name>; resolves with the parsed JSON reply, rejects with an Error carrying a short message
function request(name, args) {
	let url = baseUrl + "api/json/" + name + "?sessionID=" + encodeURIComponent(sessionId);
	for (const key in args) {
		url += "&" + key + "=" + encodeURIComponent(args[key]);
	}
	return new Promise((resolve, reject) => {
		const xhr = new XMLHttpRequest();
		xhr.open("GET", url);
		xhr.onload = () => {
			let reply;
			try {
				reply = JSON.parse(xhr.responseText);
			} catch (e) {
				reply = undefined;
			}
			if (xhr.status === 200 && reply !== undefined) {
				resolve(reply);
			} else {
				reject(new Error((reply && reply.Message) || ("Server error " + xhr.status)));
			}
		};
		xhr.onerror = () => reject(new Error("Cannot reach the server at " + baseUrl));
		xhr.send();
	});
}

function lastSegment(path) {
	return path.substring(path.lastIndexOf("/") + 1);
}

function addNote(ul, text) {
	const li = document.createElement("li");
	li.className = "note";
	li.textContent = text;
	ul.appendChild(li);
}

// Row: twisty, optional check box, icon, name
function makeRow(text, withBox) {
	const row = document.createElement("div");
	row.className = "row";
	const twisty = document.createElement("span");
	twisty.className = "twisty";
	row.appendChild(twisty);
	if (withBox) {
		const box = document.createElement("input");
		box.type = "checkbox";
		box.addEventListener("click", event => event.stopPropagation());
		row.appendChild(box);
	}
	const icon = document.createElement("span");
	icon.className = "icon";
	const label = document.createElement("span");
	label.textContent = text;
	row.appendChild(icon);
	row.appendChild(label);
	return row;
}

// A folder node: { path, li, ul, twisty, box, promise, subfolders, slides, checking }; the root has path "";
// folders get a check box on the checkbox page, which defines onFolderChecked
function createFolder(parentUl, path, name) {
	const li = document.createElement("li");
	li.className = "folder collapsed";
	const row = makeRow(name, checkBoxes && path !== "");
	const ul = document.createElement("ul");
	li.appendChild(row);
	li.appendChild(ul);
	parentUl.appendChild(li);

	const node = {
		path: path, li: li, ul: ul, twisty: row.firstChild, box: row.querySelector("input"),
		promise: null, subfolders: [], slides: [], checking: false
	};
	node.twisty.textContent = "\u25B8";
	row.addEventListener("click", () => {
		if (li.classList.contains("collapsed")) {
			expand(node);
		} else {
			li.classList.add("collapsed");
			node.twisty.textContent = "\u25B8";
		}
	});
	if (node.box) {
		node.box.addEventListener("change", () => onFolderChecked(node));
	}
	folders[path] = node;
	return node;
}

// Loads a folder's sub-folders and slides once (slides through the page's createSlide); the promise always resolves (errors show in the page)
function loadFolder(node) {
	if (node.promise) {
		return node.promise;
	}
	node.ul.innerHTML = "";
	addNote(node.ul, "Loading\u2026");
	const contents = node.path === ""
		? request("GetRootDirectories", {}).then(dirs => [dirs, []])
		: Promise.all([request("GetDirectories", { path: node.path }), request("GetSlides", { path: node.path })]);
	node.promise = contents.then(([dirs, slides]) => {
		node.ul.innerHTML = "";
		node.subfolders = (dirs || []).map(dir => createFolder(node.ul, dir, lastSegment(dir)));
		node.slides = slides || [];
		node.slides.forEach(slide => createSlide(node.ul, slide));
		if (!node.ul.firstChild) {
			addNote(node.ul, "Empty");
		}
		onFolderLoaded();
	}).catch(error => {
		node.promise = null; // a later expand tries again
		node.ul.innerHTML = "";
		addNote(node.ul, "Could not load");
		showError(error.message);
	});
	return node.promise;
}

function expand(node) {
	node.li.classList.remove("collapsed");
	node.twisty.textContent = "\u25BE";
	return loadFolder(node);
}

// Expands the root and then each folder on the way to dir, e.g. "a/b" expands "a" then "a/b"
function expandTo(dir) {
	const parts = (dir || "").replace(/\\/g, "/").split("/").filter(p => p !== "");
	let chain = expand(folders[""]);
	parts.forEach((part, i) => {
		chain = chain.then(() => {
			const node = folders[parts.slice(0, i + 1).join("/")];
			return node ? expand(node) : null;
		});
	});
	return chain;
}
