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
