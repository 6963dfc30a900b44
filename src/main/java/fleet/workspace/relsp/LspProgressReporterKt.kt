package fleet.workspace.relsp
